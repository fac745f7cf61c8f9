/*
 * Exercises the search form, its extra-options screen and the results screen through the shared
 * UserDataSingleton. The form and the options screen write their choices into its
 * searchParameters, and the results screen reads them along with the stored position. These
 * screens fill their spinners and lists off the main thread, so each test waits on a field or a
 * child count before reading.
 */
package se.daltaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

	private static SearchActivity startSearch() throws InterruptedException {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The test waits until citySpinner is set, and only then reads the spinners.
		waitFor(() -> search.citySpinner != null);
		return search;
	}

	private static String label(ListView list, int row) {
		return text(list.getChildAt(row), R.id.label);
	}

	@Test
	public void searchStoresTheChosenValuesAndOpensTheResults() throws Exception {
		SearchActivity search = startSearch();
		assertEquals(2, search.citySpinner.getCount());
		assertEquals("Göteborg", search.citySpinner.getItemAtPosition(0));
		// The zones arrive after the cities, so their count is waited for separately; index 1 is
		// Centrum.
		waitFor(() -> search.zoneSpinner.getCount() == 4);
		assertEquals("Centrum", search.zoneSpinner.getItemAtPosition(1));
		search.zoneSpinner.setSelection(1);
		search.daySpinner.setSelection(2);
		search.findViewById(R.id.clubButton).performClick();
		assertFalse(search.both.isChecked());
		search.findViewById(R.id.searchButton).performClick();

		Intent results = nextStarted(search);
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		SearchParams params = UserDataSingleton.getInstance().searchParameters;
		assertEquals("Göteborg", params.city);
		assertEquals("Centrum", params.zone);
		assertEquals("1", params.club);
		// Only the chosen type gets "1"; the other keeps "%25", the URL-encoded percent sign.
		assertEquals("%25", params.pub);
		Calendar day = Calendar.getInstance();
		// The expected date counts the day spinner's index from a day that starts at 05:00. For
		// example, at 03:00 on a Tuesday, minus 5 hours is Monday 22:00, and plus 2 days gives
		// Wednesday.
		day.add(Calendar.HOUR_OF_DAY, -5);
		day.add(Calendar.DATE, 2);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), params.date);
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes this Sunday-first list of Swedish
		// names.
		String[] fromSunday = { "Söndag", "Måndag", "Tisdag", "Onsdag", "Torsdag", "Fredag", "Lördag" };
		assertEquals(fromSunday[day.get(Calendar.DAY_OF_WEEK) - 1], params.weekDay);
	}

	@Test
	public void aNameDisablesTheTypeTogglesAndMoreOptions() throws Exception {
		SearchActivity search = startSearch();
		// Any typed name disables the type buttons and more options; emptying the field enables
		// them again.
		search.searchField.setText("kvarnen");
		for (TextView view : Arrays.asList(search.club, search.pub, search.both, search.moreOptions)) {
			assertFalse(view.isEnabled());
		}
		search.searchField.setText("");
		for (TextView view : Arrays.asList(search.club, search.pub, search.both, search.moreOptions)) {
			assertTrue(view.isEnabled());
		}
	}

	@Test
	public void moreOptionsSetTheFiltersAndShowThemWhenReopened() throws Exception {
		SearchActivity search = startSearch();
		search.findViewById(R.id.moreoptionsbutton).performClick();
		Intent options = nextStarted(search);
		MoreSearchOptionsActivity first = Robolectric.buildActivity(MoreSearchOptionsActivity.class, options).setup().get();
		// A click on the quiz box writes "1" into the shared params at once, while the untouched
		// live box stays "%25".
		first.findViewById(R.id.quizcheck).performClick();
		SearchParams params = UserDataSingleton.getInstance().searchParameters;
		assertEquals("1", params.quiz);
		assertEquals("%25", params.live);

		// A second options screen built from the same intent reads the stored choices back, so its
		// quiz box starts checked.
		MoreSearchOptionsActivity again = Robolectric.buildActivity(MoreSearchOptionsActivity.class, options).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.quizcheck)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.livecheck)).isChecked());
		again.findViewById(R.id.quizcheck).performClick();
		// params is the same object fetched earlier, so the unchecking reached it too.
		assertEquals("%25", params.quiz);
	}

	@Test
	public void resultsListTheHitsByDistanceOnAListAndAMap() throws Exception {
		UserDataSingleton userData = UserDataSingleton.getInstance();
		// Position and search values are set straight into the singleton, so the results screen
		// starts without the form or a fix.
		userData.latitude = LAT;
		userData.longitude = LON;
		userData.searchParameters.city = "Göteborg";
		userData.searchParameters.club = "1";
		userData.searchParameters.date = "2026-12-19";
		userData.searchParameters.weekDay = "Lördag";
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class).setup();
		SearchResultActivity results = controller.get();
		// listView is set once results arrive; three clubs match, listed nearest first.
		waitFor(() -> results.listView != null && results.listView.getChildCount() == 3);
		assertEquals("Kompaniet\n22:00 - 04:00", label(results.listView, 0));
		assertEquals("Nefertiti\n21:00 - 03:00", label(results.listView, 1));
		assertEquals("Pustervik\n22:00 - 03:00", label(results.listView, 2));

		results.listView.performItemClick(results.listView.getChildAt(0), 0, 0);
		Intent profile = nextStarted(results);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("103", profile.getStringExtra("ID"));
		assertEquals("2026-12-19", profile.getStringExtra("DATE"));
		assertEquals("Lördag", profile.getStringExtra("DAY"));

		results.findViewById(R.id.searchmapview).performClick();
		// Switching to the map shows the three clubs as markers after the location overlay.
		assertEquals(3, results.placeMarkerClub.size());
		assertEquals(Arrays.asList(results.myLocationOverlay, results.placeMarkerClub), results.mapView.getOverlays());
		results.findViewById(R.id.searchlistview).performClick();
		waitFor(() -> results.listView.getChildCount() == 3);
		assertEquals("Kompaniet\n22:00 - 04:00", label(results.listView, 0));

		// Back on the map it has its layers once, and follows the user only while it is shown.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		results.findViewById(R.id.searchmapview).performClick();
		// The second switch still shows one location overlay and one club layer, so returning to
		// the map does not add them again.
		assertEquals(Arrays.asList(results.myLocationOverlay, results.placeMarkerClub), results.mapView.getOverlays());
		controller.pause();
		// Pause must drop every location listener, and resume must register one again.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		controller.resume();
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aSearchWithoutHitsShowsTheNoResultsScreen() throws Exception {
		UserDataSingleton.getInstance().searchParameters.city = "Stockholm";
		UserDataSingleton.getInstance().searchParameters.name = "no such place";
		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
		ViewGroup content = (ViewGroup) results.findViewById(android.R.id.content);
		// With no hits, the content holds a single TextView with the no-results text.
		waitFor(() -> content.getChildCount() == 1);
		assertEquals(results.getString(R.string.noresults), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
