/*
 * Exercises the check-in screen under Robolectric. Each test starts CheckInActivity either from a
 * profile's check-in button or from an intent carrying a place name and coordinates, then waits
 * until the screen's loading dialog closes. Each test then checks the UI, such as toasts,
 * visibility and list rows. Some also read the newest check-in back from the graph through
 * Facebook.request. Lists are read only through rows, which first waits until every adapter item
 * has a laid-out child view, because the lists fill after loading ends.
 */
package se.daltaria.android.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.daltaria.android.AppTestSupport;
import se.daltaria.android.FriendsViewActivity;
import se.daltaria.android.ProfileActivity;
import se.daltaria.android.ProfileTest;
import se.daltaria.android.R;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest extends AppTestSupport {

	/**
	 * setup() runs the activity through create, start and resume. Waiting for the loading dialog
	 * to close makes sure the screen's lists and texts are filled before any assertion reads them.
	 */
	private static CheckInActivity startCheckIn(Intent intent) throws InterruptedException {
		CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
		waitFor(() -> !checkIn.loadingDialog.isShowing());
		return checkIn;
	}

	/**
	 * The coordinates travel as strings, for example "57.699400", under the extras PLACENAME,
	 * PLACELAT and PLACELONG.
	 */
	private static CheckInActivity startCheckIn(String name, String lat, String lon) throws InterruptedException {
		return startCheckIn(new Intent().putExtra("PLACENAME", name).putExtra("PLACELAT", lat).putExtra("PLACELONG", lon));
	}

	/**
	 * The wait ends only when the list has one child view per adapter item. This means every row
	 * must fit on screen, since rows that are not laid out would never be counted or read. Texts
	 * are taken in display order from the view with the given id in each row.
	 */
	private static List<String> rows(ListView list, int id) throws InterruptedException {
		waitFor(() -> list.getChildCount() == list.getCount());
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), id));
		}
		return texts;
	}

	/** The newest check-in on the graph of a user. */
	private static JSONObject latest(String user) throws Exception {
		// Takes the first entry of the "data" array, so it relies on the server listing a user's
		// check-ins newest first.
		return new JSONObject(new Facebook("").request(user + "/checkins")).getJSONArray("data").getJSONObject(0);
	}

	/** The newest check-in on the graph of a user, as "place: message". */
	private static String latestCheckIn(String user) throws Exception {
		JSONObject latest = latest(user);
		// For example, place "The Dubliners" with message "Quiz night!" gives "The Dubliners: Quiz
		// night!".
		return latest.getJSONObject("place").getString("name") + ": " + latest.getString("message");
	}

	@Test
	public void checkInTagsTheCheckedFriendsAndShowsInTheFriendsView() throws Exception {
		// Profile 101's check-in button starts CheckInActivity, and nextStarted hands over that
		// exact intent, so the place comes from the profile.
		ProfileActivity profile = ProfileTest.openProfile("101");
		profile.findViewById(R.id.checkInButton).performClick();
		CheckInActivity checkIn = startCheckIn(nextStarted(profile));

		ListView friends = (ListView) checkIn.findViewById(R.id.friendslist);
		assertEquals(Arrays.asList("Anna Holm", "Erik Ek", "Johan Nyström", "Lena Ström", "Oskar Berg"), rows(friends, R.id.label));
		// Row 2 of the unfiltered list is Johan Nyström. After filtering by "jo" his row is row 0,
		// and its box is still checked, so a check follows the friend, not the row position.
		friends.getChildAt(2).findViewById(R.id.check).performClick();
		((EditText) checkIn.findViewById(R.id.filtertext)).setText("jo");
		assertEquals(Arrays.asList("Johan Nyström"), rows(friends, R.id.label));
		assertTrue(((CheckBox) friends.getChildAt(0).findViewById(R.id.check)).isChecked());
		((EditText) checkIn.findViewById(R.id.checkinmessagebox)).setText("Quiz night!");
		checkIn.findViewById(R.id.sendcheckinbutton).performClick();

		// A successful send shows the success toast and finishes the screen.
		assertEquals(checkIn.getString(R.string.checkin_successfull), ShadowToast.getTextOfLatestToast());
		assertTrue(checkIn.isFinishing());
		assertEquals("The Dubliners: Quiz night!", latestCheckIn("me"));
		// 1002 gets the same check-in, while 1003's newest stays its earlier Pustervik one. So the
		// post reaches only the friends the test expects to be tagged.
		assertEquals("The Dubliners: Quiz night!", latestCheckIn("1002"));
		assertEquals("Pustervik: Concert night", latestCheckIn("1003"));
		// Posted at the graph place's own position, degrees with their decimals.
		JSONObject at = latest("me").getJSONObject("coordinates");
		// The 1E-9 tolerance makes any rounding of the coordinates fail, for example 57.7068 in
		// place of 57.70682.
		assertEquals(57.70682, at.getDouble("latitude"), 1E-9);
		assertEquals(11.96548, at.getDouble("longitude"), 1E-9);

		// Lena Ström hides her check-ins: she gets no row, and the others still do.
		FriendsViewActivity friendsView = Robolectric.buildActivity(FriendsViewActivity.class).setup().get();
		ListView checkIns = (ListView) friendsView.findViewById(R.id.searchpubnclublist);
		// Each label is the friend's name followed directly by the place name with no separator,
		// for example "Anna Holm" + "The Dubliners".
		assertEquals(Arrays.asList("Anna HolmThe Dubliners", "Johan NyströmThe Dubliners", "Oskar BergPustervik"),
				rows(checkIns, R.id.label));
	}

	@Test
	public void aStoredTokenThatNeverExpiresOpensTheFriendsViewWithoutSigningIn() throws Exception {
		// Only a token is stored, with no expiry, in the preferences named FriendsViewActivity. A
		// first row of check-ins therefore shows the screen used that token without a sign-in
		// step.
		RuntimeEnvironment.getApplication().getSharedPreferences("FriendsViewActivity", Context.MODE_PRIVATE).edit()
				.putString("access_token", "stored").commit();
		FriendsViewActivity friendsView = Robolectric.buildActivity(FriendsViewActivity.class).setup().get();
		ListView checkIns = (ListView) friendsView.findViewById(R.id.searchpubnclublist);
		assertEquals("Anna HolmThe Dubliners", rows(checkIns, R.id.label).get(0));
	}

	@Test
	public void aCheckInFromAProfileThatCouldNotBeDownloadedFindsNoPlace() throws Exception {
		// The server has no place 999, so the profile stays without a name and a position.
		Intent profileIntent = new Intent().putExtra("ID", "999").putExtra("DAY", "Fredag").putExtra("DATE", "2026-12-18");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
		// getLatestDialog returns the dialog the profile has just shown. It must close before the
		// button is pressed, so the profile's download attempt has ended.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		profile.findViewById(R.id.checkInButton).performClick();
		CheckInActivity checkIn = startCheckIn(nextStarted(profile));
		// With no place, the choice list is hidden entirely and the "found no places" text is
		// shown in its stead.
		assertEquals(View.GONE, checkIn.findViewById(R.id.whichplacelist).getVisibility());
		assertEquals(checkIn.getString(R.string.checkin_foundnoplacestext),
				((TextView) checkIn.findViewById(R.id.facebookfoundseveralplaces)).getText().toString());
	}

	@Test
	public void severalPlacesByNameAreOfferedAndThePickIsCheckedInto() throws Exception {
		CheckInActivity checkIn = startCheckIn("Pustervik", "57.699400", "11.955200");
		ListView places = (ListView) checkIn.findViewById(R.id.whichplacelist);
		assertEquals(Arrays.asList("Pustervik", "Pustervik Bar"), rows(places, android.R.id.text1));
		// Position 1 is "Pustervik Bar". Sending with no message typed gives "Pustervik Bar: ",
		// with an empty message after the colon.
		places.performItemClick(places.getChildAt(1), 1, 0);
		checkIn.findViewById(R.id.sendcheckinbutton).performClick();
		assertEquals("Pustervik Bar: ", latestCheckIn("me"));
	}

	@Test
	public void withoutAHitByNameThePlacesNearbyAreOffered() throws Exception {
		// The name matches no place, so the list offers the places near 57.6959, 11.9511 instead.
		CheckInActivity checkIn = startCheckIn("Ölstugan Tullen", "57.695900", "11.951100");
		ListView places = (ListView) checkIn.findViewById(R.id.whichplacelist);
		assertEquals(Arrays.asList("Tullen Linné", "Linnégatans Kafé"), rows(places, android.R.id.text1));
	}

	@Test
	public void withNothingNearbyItSaysSo() throws Exception {
		// Neither the name search nor the nearby search gives a place here, so this test ends in
		// the same state as a profile that could not be downloaded.
		CheckInActivity checkIn = startCheckIn("Pizzeria Roma", "57.696800", "11.954800");
		assertEquals(View.GONE, checkIn.findViewById(R.id.whichplacelist).getVisibility());
		assertEquals(checkIn.getString(R.string.checkin_foundnoplacestext),
				((TextView) checkIn.findViewById(R.id.facebookfoundseveralplaces)).getText().toString());
	}
}
