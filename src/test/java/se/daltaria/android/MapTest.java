/*
 * Drives the map screen through its location fix, its pub and club overlays, the sorted list, the
 * filters shared by map and list, marker taps and the menu. startWithFix waits until the screen
 * reports its map populated, because the markers arrive off the main thread. Overlay order is
 * checked exactly because it changes: at the start the user's location comes first, and after a
 * toggle it comes last.
 */
package se.daltaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

	/**
	 * The provider must be on before setup, or the screen opens its no-position dialog; waitFor
	 * runs the looper until the data is in.
	 */
	static MapViewActivity startWithFix() throws InterruptedException {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		giveFix(LAT, LON);
		waitFor(() -> activity.mapPopulated);
		return activity;
	}

	/** Switches the map to the list and waits until its rows are shown. */
	private static ListView openList(MapViewActivity activity) throws InterruptedException {
		// The list is filled after the switch, so the test waits for its rows instead of reading
		// them at once.
		activity.findViewById(R.id.listview).performClick();
		ListView list = (ListView) activity.findViewById(R.id.pubnclublist);
		waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	@Test
	public void mapShowsThePubsAndClubsNearTheFix() throws Exception {
		MapViewActivity activity = startWithFix();
		// Göteborg's five pubs and three clubs; Stockholm's places are too far away.
		assertEquals(5, activity.placeMarkerPub.size());
		assertEquals(3, activity.placeMarkerClub.size());
		assertEquals(Arrays.asList(activity.myLocationOverlay, activity.placeMarkerPub, activity.placeMarkerClub),
				activity.mapView.getOverlays());
		// The fix is stored in the shared user data in microdegrees, the same units giveFix was
		// handed.
		assertEquals(LAT, activity.userData.latitude);
		assertEquals(LON, activity.userData.longitude);
	}

	@Test
	public void withPositioningOffTheNoPositionDialogOpensTheSettings() {
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_position_available_title), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
	}

	@Test
	public void filterTogglesShowOnlyTheirLayers() throws Exception {
		MapViewActivity activity = startWithFix();
		// Each toggle leaves only its own layer, followed by the user's location; toggleEverything
		// brings both layers back in pub, club order, with the location still last rather than
		// first.
		activity.findViewById(R.id.toggleClub).performClick();
		assertEquals(Arrays.asList(activity.placeMarkerClub, activity.myLocationOverlay), activity.mapView.getOverlays());
		activity.findViewById(R.id.togglePub).performClick();
		assertEquals(Arrays.asList(activity.placeMarkerPub, activity.myLocationOverlay), activity.mapView.getOverlays());
		activity.findViewById(R.id.toggleEverything).performClick();
		assertEquals(Arrays.asList(activity.placeMarkerPub, activity.placeMarkerClub, activity.myLocationOverlay),
				activity.mapView.getOverlays());
	}

	@Test
	public void listIsSortedFiltersAndOpensAProfile() throws Exception {
		MapViewActivity activity = startWithFix();
		ListView list = openList(activity);
		// Both kinds are listed until a list filter is chosen: 5 pubs plus 3 clubs.
		assertEquals(8, list.getCount());
		assertEquals("The Dubliners\n16:00 - 01:00", text(list.getChildAt(0), R.id.label));
		assertEquals("95 m", text(list.getChildAt(0), R.id.distance));
		// Distances are parsed from "N m", and each must be at least the one before, so the rows
		// run in ascending distance.
		int previous = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			int distance = Integer.parseInt(text(list.getChildAt(i), R.id.distance).replace(" m", ""));
			assertTrue(distance >= previous);
			previous = distance;
		}
		// Kompaniet, the second nearest, is a club; Bishops Arms a pub without an image of its own.
		assertEquals(R.drawable.beaticon, imageRes(list.getChildAt(1), R.id.icon));
		assertEquals(R.drawable.icon, imageRes(list.getChildAt(2), R.id.icon));
		// The Dubliners' image comes from the image host in place of the icon.
		waitForImage((ImageView) list.getChildAt(0).findViewById(R.id.icon), 96);

		// The list's pub filter keeps the five pubs, so no row shows the club icon.
		activity.findViewById(R.id.togglePubList).performClick();
		waitFor(() -> list.getCount() == 5);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertNotEquals(R.drawable.beaticon, imageRes(list.getChildAt(i), R.id.icon));
		}

		// Clicking the first, nearest pub opens its profile with the place id and the day and date
		// the map screen holds.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent profile = nextStarted(activity);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("101", profile.getStringExtra("ID"));
		assertEquals(activity.day, profile.getStringExtra("DAY"));
		assertEquals(activity.date, profile.getStringExtra("DATE"));
	}

	@Test
	public void updateOrdersTheListByTheNewPositionWithNewDistances() throws Exception {
		MapViewActivity activity = startWithFix();
		ListView list = openList(activity);
		assertEquals("Bishops Arms", text(list.getChildAt(2), R.id.label));
		// Walking to Bishops Arms; the app reads the position 5 s after its first fix.
		giveFix(57708100, 11971200);
		// The test waits until the new fix reaches the shared user data before pressing update, so
		// the update uses the new position.
		waitFor(() -> activity.userData.latitude == 57708100);
		activity.findViewById(R.id.updatelist).performClick();
		waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.label).equals("Bishops Arms"));
		// Standing at Bishops Arms' own point gives it 0 m. The Dubliners is now 369 m away,
		// measured from the new fix rather than the first one, which gave 95 m.
		assertEquals("0 m", text(list.getChildAt(0), R.id.distance));
		assertEquals("The Dubliners\n16:00 - 01:00", text(list.getChildAt(1), R.id.label));
		assertEquals("369 m", text(list.getChildAt(1), R.id.distance));
	}

	@Test
	public void listAndMapKeepTheChosenFilterBetweenThem() throws Exception {
		MapViewActivity activity = startWithFix();
		ListView first = openList(activity);
		// The pub filter is chosen in the list; switching to the map must show the matching toggle
		// checked and only the pub layer.
		activity.findViewById(R.id.togglePubList).performClick();
		waitFor(() -> first.getCount() == 5);
		activity.findViewById(R.id.mapview).performClick();
		assertTrue(((ToggleButton) activity.findViewById(R.id.togglePub)).isChecked());
		assertEquals(Arrays.asList(activity.placeMarkerPub, activity.myLocationOverlay), activity.mapView.getOverlays());

		ListView list = openList(activity);
		assertEquals(5, list.getCount());
		assertEquals("95 m", text(list.getChildAt(0), R.id.distance));
	}

	@Test
	public void onANewDayTheResumedMapShowsOnlyThatDaysMarkers() throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class).setup();
		MapViewActivity activity = controller.get();
		giveFix(LAT, LON);
		waitFor(() -> activity.mapPopulated);
		// The map was filled yesterday, and the user comes back to it today.
		activity.dateThatIsPopulated = "2000-01-01";
		// The resume is followed by another fix and a wait for mapPopulated, so the checks run
		// after the screen has filled again.
		controller.pause().resume();
		giveFix(LAT, LON);
		waitFor(() -> activity.mapPopulated);
		// The overlays are checked as an exact list of three, so resuming must replace the layers
		// rather than add a second set.
		assertEquals(5, activity.placeMarkerPub.size());
		assertEquals(Arrays.asList(activity.myLocationOverlay, activity.placeMarkerPub, activity.placeMarkerClub),
				activity.mapView.getOverlays());
	}

	@Test
	public void markerTapShowsNameAndDistanceAndOpensTheProfile() throws Exception {
		MapViewActivity activity = startWithFix();
		assertTrue(activity.placeMarkerPub.onTap(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title joins the name and the distance with no space before "m", unlike the
		// list's "95 m".
		assertEquals("The Dubliners, 95m", shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.profile_open_hours) + " 16:00 - 01:00\nIrish pub with live music every weekend.",
				shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An AlertDialog button reaches its listener through a message on the main looper, so the
		// looper is idled before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("101", nextStarted(activity).getStringExtra("ID"));
	}

	@Test
	public void findMeCentresTheMapOnTheUser() throws Exception {
		MapViewActivity activity = startWithFix();
		// The map is first moved away and zoomed out, so the test can see findMe centring on the
		// fix at zoom 16.
		activity.mapController.animateTo(new GeoPoint(0, 0));
		activity.mapController.setZoom(3);
		activity.findViewById(R.id.findMe).performClick();
		assertEquals(LAT, activity.mapView.getMapCenter().getLatitudeE6());
		assertEquals(LON, activity.mapView.getMapCenter().getLongitudeE6());
		assertEquals(16, activity.mapView.getZoomLevel());
	}

	@Test
	public void menuOpensSearchAndFeedback() {
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Each selected item returns true and starts one screen; nextStarted takes the started
		// intents in order, so the second call sees the feedback screen.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_searchView)));
		assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_feedbackView)));
		assertEquals(FeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
