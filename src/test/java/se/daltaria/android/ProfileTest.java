/*
 * Opens place profiles from a prepared intent and checks the shown fields, the fallbacks for
 * missing data, the directions intent, the description and event screens and the full-size image.
 * openProfile waits until the place's name is filled in, because the profile loads its data off
 * the main thread. showInfo presses a profile button and builds the MorePlaceInfo screen from the
 * intent that button started.
 */
package se.daltaria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestSupport {

	/** Opens a place's profile as the map's list does, on a Monday with an event on its date. */
	public static ProfileActivity openProfile(String id) throws InterruptedException {
		// These are the three extras the map's list passes: the place id, a Swedish weekday name
		// and a date in yyyy-MM-dd form.
		Intent intent = new Intent().putExtra("ID", id).putExtra("DAY", "Måndag").putExtra("DATE", "2026-12-18");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		waitFor(() -> text(profile, R.id.profile_place_name).length() > 0);
		return profile;
	}

	/**
	 * ProfileActivity is not a View, so this overload reads from the activity instead of from a
	 * row.
	 */
	static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private static MorePlaceInfo showInfo(ProfileActivity profile, int button) {
		profile.findViewById(button).performClick();
		return Robolectric.buildActivity(MorePlaceInfo.class, nextStarted(profile)).setup().get();
	}

	private static String text(MorePlaceInfo info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsEveryFieldOfThePlace() throws Exception {
		ProfileActivity profile = openProfile("101");
		assertEquals("The Dubliners", text(profile, R.id.profile_place_name));
		assertEquals("Brunnsparken", text(profile, R.id.profile_place_bus_stop));
		assertEquals("Centrum", text(profile, R.id.profile_place_area));
		// The profile shows the address shortened and ending in "..", while the directions intent
		// gets the full street.
		assertEquals("Östra Hamngatan 50..", text(profile, R.id.profile_place_address));
		assertEquals("20", text(profile, R.id.profile_age));
		assertEquals("60", text(profile, R.id.profile_cost));
		assertEquals("Open: 16:00 - 01:00", text(profile, R.id.profile_open_hours));
		// The mean of its reviews' ratings 8, 6 and 10.
		ImageView stars = (ImageView) profile.findViewById(R.id.profile_user_rated_stars);
		// 8 + 6 + 10 = 24 over three reviews gives 8, which is shown with the eight-star drawable.
		assertEquals(R.drawable.ratingeight, shadowOf(stars.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_user_rated_stars_ll).getVisibility());
		TextView outdoor = (TextView) profile.findViewById(R.id.profile_open_bar);
		assertEquals("Yes", outdoor.getText().toString());
		assertEquals(Color.parseColor("#FF8C00"), outdoor.getCurrentTextColor());
		assertEquals("No", text(profile, R.id.profile_cheap));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_closedtext).getVisibility());
	}

	@Test
	public void aPlaceWithoutFeeAgeHoursOrRatingShowsTheFallbacks() throws Exception {
		ProfileActivity profile = openProfile("104");
		// Place 104 has none of these fields. The fee label is hidden but keeps its space
		// (INVISIBLE), the rating row is removed (GONE), and the texts fall back to fixed words.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_costText).getVisibility());
		assertEquals("Not specified", text(profile, R.id.profile_age));
		assertEquals("Open: don't know", text(profile, R.id.profile_open_hours));
		assertEquals("No rating yet", text(profile, R.id.profile_user_rated));
		assertEquals(View.GONE, profile.findViewById(R.id.profile_user_rated_stars_ll).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.profile_closedtext).getVisibility());
		// An empty description still opens the info screen, with a fixed sentence in place of the
		// text.
		assertEquals("There is no description of this place.", text(showInfo(profile, R.id.desButton), R.id.profile_place_info));
	}

	@Test
	public void directionsLeadFromTheUserToTheStreetAndCity() throws Exception {
		ProfileActivity profile = openProfile("101");
		profile.findViewById(R.id.profile_directionsButton).performClick();
		Intent directions = nextStarted(profile);
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination is the street and the city joined by a comma, read from the daddr query
		// parameter of the VIEW intent's URI.
		assertEquals("Östra Hamngatan 50B,Göteborg", directions.getData().getQueryParameter("daddr"));
	}

	@Test
	public void descriptionAndEventButtonsShowTheirTexts() throws Exception {
		ProfileActivity profile = openProfile("101");
		MorePlaceInfo description = showInfo(profile, R.id.desButton);
		assertEquals("Description", text(description, R.id.profile_info_title));
		assertEquals("Irish pub with live music every weekend.", text(description, R.id.profile_place_info));
		// The description screen leaves the event name empty; the event screen fills it and puts
		// the event's text in the info view.
		assertEquals("", text(description, R.id.profile_place_event));
		MorePlaceInfo event = showInfo(profile, R.id.eventButton);
		assertEquals("Event", text(event, R.id.profile_info_title));
		assertEquals("Quiz night", text(event, R.id.profile_place_event));
		assertEquals("Pub quiz at eight, teams of up to six.", text(event, R.id.profile_place_info));
	}

	@Test
	public void tappingThePlaceImageShowsItInFull() throws Exception {
		ProfileActivity profile = openProfile("101");
		View image = profile.findViewById(R.id.profile_placeImage);
		// The image's click listener is not there right after setup, so the test waits for it
		// before clicking.
		waitFor(image::hasOnClickListeners);
		image.performClick();
		Intent full = nextStarted(profile);
		// The URL holds the place id twice: as the folder, and in the file name after "L_".
		assertEquals("http://www.barfinder.example/img/101/L_101.png", full.getStringExtra("URL"));
		ShowProfileImageActivity shown = Robolectric.buildActivity(ShowProfileImageActivity.class, full).setup().get();
		ImageView fullImage = (ImageView) shown.findViewById(R.id.fullimage);
		waitForImage(fullImage, 96);
		// A 96-pixel-wide bitmap in the view and a hidden loading text show that the download
		// finished.
		assertEquals(View.GONE, shown.findViewById(R.id.loadingtext).getVisibility());
	}
}
