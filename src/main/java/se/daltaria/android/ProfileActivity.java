/*
 * Shows the profile of one place: onCreate binds the views and, when the launching intent carries
 * extras, starts DownloadAndShowData with the ID, DAY and DATE extras. That task fetches the place
 * as JSON on a background thread and fills the views in onPostExecute. It also stores the name,
 * coordinates, info and event texts in fields that onClick later passes to other activities. If
 * the place has an image, a nested task downloads a size picked from the screen density and makes
 * it tappable to open the large version.
 */
package se.daltaria.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import se.daltaria.android.checkin.CheckInActivity;
import se.daltaria.android.placeProfile.ReviewActivity;

/**
 * Serves as the click listener for the five profile buttons; the directions button and the place
 * image get their own listeners only after the place data has arrived.
 */
public class ProfileActivity extends TrackedActivity implements OnClickListener {

	private TextView name, address, opens, rated, openbar,
			cheap, afterwork, quiz, sport, live, area, busStop, age, cost,
			costText, closed, info;

	private ImageView ratingStars;
	private LinearLayout ratingLl;
	private ImageButton directions;

	private ImageView placeImage;
	private UserDataSingleton userData;
	/**
	 * The day, date and id values come from the intent extras, while the info, event and image
	 * strings stay null until onPostExecute parses the place.
	 */
	private String day, date, id, userAddress = "",
			infoTitle, infoString, eventString, eventTitle, eventName, imageURLString, errorTitle;
	private TableRow row3;
	/**
	 * These stay null until the JSON is parsed, so a check-in or error report made before then
	 * passes null values on.
	 */
	private String placeName, placeLat, placeLong;
	private Button reviewButton, eventButton, checkinButton, descriptionButton, errorButton;
	private ProgressDialog loadingDialog;

	/**
	 * Read once in onCreate and compared with 160 and 240 in onPostExecute to choose which image
	 * size to download.
	 */
	private int densityDpi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_main);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		userData = UserDataSingleton.getInstance();

		row3 = (TableRow) findViewById(R.id.TableRow3);
		name = (TextView) findViewById(R.id.profile_place_name);
		busStop = (TextView) findViewById(R.id.profile_place_bus_stop);
		area = (TextView) findViewById(R.id.profile_place_area);
		age = (TextView) findViewById(R.id.profile_age);
		cost = (TextView) findViewById(R.id.profile_cost);
		costText = (TextView) findViewById(R.id.profile_costText);
		address = (TextView) findViewById(R.id.profile_place_address);
		opens = (TextView) findViewById(R.id.profile_open_hours);
		rated = (TextView) findViewById(R.id.profile_user_rated);
		openbar = (TextView) findViewById(R.id.profile_open_bar);
		cheap = (TextView) findViewById(R.id.profile_cheap);
		afterwork = (TextView) findViewById(R.id.profile_afterwork);
		quiz = (TextView) findViewById(R.id.profile_quiz);
		sport = (TextView) findViewById(R.id.profile_sport);
		live = (TextView) findViewById(R.id.profile_live);
		closed = (TextView) findViewById(R.id.profile_closedtext);
		directions = (ImageButton) findViewById(R.id.profile_directionsButton);

		placeImage = (ImageView) findViewById(R.id.profile_placeImage);

		// Configure the buttons.
		descriptionButton = (Button) findViewById(R.id.desButton);
		descriptionButton.setOnClickListener(this);
		infoTitle = getString(R.string.profile_info_title);
		eventButton = (Button) findViewById(R.id.eventButton);
		eventButton.setOnClickListener(this);
		checkinButton = (Button) findViewById(R.id.checkInButton);
		checkinButton.setOnClickListener(this);
		reviewButton = (Button) findViewById(R.id.revButton);
		reviewButton.setOnClickListener(this);
		eventTitle = getString(R.string.profile_event_title);
		errorButton = (Button) findViewById(R.id.errorButton);
		errorButton.setOnClickListener(this);
		errorTitle = getString(R.string.profile_error_text);

		densityDpi = metrics.densityDpi;

		ratingStars = (ImageView) findViewById(R.id.profile_user_rated_stars);
		ratingLl = (LinearLayout) findViewById(R.id.profile_user_rated_stars_ll);

		// Without extras no download starts, the title is left unchanged and every view keeps its
		// layout text.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			day = extras.getString("DAY");
			date = extras.getString("DATE");
			id = extras.getString("ID");

			// The date extra is also sent to the server, so the title shows the date the profile
			// was fetched for.
			this.setTitle(date);

			DownloadAndShowData task = new DownloadAndShowData();
			task.execute(new String[] { id });
		}
	}

	/**
	 * Only the exact string "1" counts as yes; "0", "" or any other value gives the no text.
	 */
	private String getYesOrNo(String s) {
		if (s.equals("1")) {
			return getString(R.string.profile_act_yes);
		} else
			return getString(R.string.profile_act_no);
	}

	/**
	 * Downloads a file from a server.
	 * @param fileUrl URL to the file.
	 * @return Returns a Bitmap with the file.
	 */
	public static Bitmap downloadFile(String fileUrl) {
		// On an IOException the method returns null, which DownloadAndShowImage passes straight to
		// the image view.
		URL myFileUrl = null;
		Bitmap bmImg = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			// BitmapFactory returns null when the bytes are not an image it can decode, so a null
			// result can also come from a successful connection.
			bmImg = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmImg;
	}
	
	//----------------MENU----------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Map and search use FLAG_ACTIVITY_CLEAR_TOP, so an existing instance in the task is
		// brought forward and the activities above it are closed, whereas feedback is pushed on
		// top of this profile.
		switch (item.getItemId()) {
		case R.id.menu_mapView:
			Intent mIntent = new Intent(getBaseContext(), MapViewActivity.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			return true;
		case R.id.menu_searchView:
			Intent itemIntent = new Intent(this, SearchActivity.class);
			itemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(itemIntent);
			return true;
		case R.id.menu_feedbackView:
			Intent goToFeedbackIntent = new Intent(this, FeedbackActivity.class);
			startActivity(goToFeedbackIntent);
			return true;

		}
		// Returning false for any other item leaves it to the default handling.
		return false;
	}


	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.checkInButton:
			Intent checkInIntent = new Intent(this, CheckInActivity.class);
			// The coordinates are passed as the strings from the JSON, unparsed.
			checkInIntent.putExtra("PLACELAT", placeLat);
			checkInIntent.putExtra("PLACELONG", placeLong);
			checkInIntent.putExtra("PLACENAME", placeName);
			startActivity(checkInIntent);
			break;
		case R.id.desButton:
			Intent descriptionIntent = new Intent(this, MorePlaceInfo.class);
			descriptionIntent.putExtra("title", infoTitle);
			// A null or empty text is replaced by a fallback string, so the info screen never
			// receives an empty body.
			if (infoString != null && !infoString.equals("")) {
				descriptionIntent.putExtra("info", infoString);
			} else
				descriptionIntent.putExtra("info", getString(R.string.noinfo));
			// The description screen gets an empty event name, while the event screen below gets
			// the one from the JSON.
			descriptionIntent.putExtra("eventName", "");
			startActivity(descriptionIntent);
			break;
		case R.id.eventButton:
			Intent eventIntent = new Intent(this, MorePlaceInfo.class);
			eventIntent.putExtra("title", eventTitle);
			if (eventString != null && !eventString.equals("")) {
				eventIntent.putExtra("info", eventString);
			} else
				eventIntent.putExtra("info", getString(R.string.noinfoevent));
			eventIntent.putExtra("eventName", eventName);
			startActivity(eventIntent);
			break;
		case R.id.revButton:
			Intent reviewIntent = new Intent(this, ReviewActivity.class);
			reviewIntent.putExtra("ID", id);
			startActivity(reviewIntent);
			break;
		case R.id.errorButton:
			Intent errorIntent = new Intent(this, FeedbackActivity.class);
			// The name is followed by ": " so the feedback text can start with the place name as a
			// prefix.
			errorIntent.putExtra("namnId", placeName + ": ");
			errorIntent.putExtra("ID", id);
			startActivity(errorIntent);
			break;
		}

	}

	/**
	 * AsyncTask for fetching place info in the background.
	 */
	private class DownloadAndShowData extends
			AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable; onPostExecute dismisses it whether or
			// not the download succeeded.
			loadingDialog = ProgressDialog.show(ProfileActivity.this, "",
					getString(R.string.downloadingprofile), true, true);
		}

		@Override
		protected JSONArray doInBackground(String... id) {
			// The server is queried with the id passed to execute plus the day and date fields
			// read from the activity.
			return StaticMethods
					.getJSONfromURL("http://android.barfinder.example/WebServices/getInfoOfPlace?id="
							+ id[0] + "&day=" + day + "&date=" + date);
		}

		@Override
		protected void onPostExecute(JSONArray res) {
			loadingDialog.dismiss();
			if (!userAddress.equals("")) {
				Toast.makeText(getApplicationContext(), userAddress,
						Toast.LENGTH_LONG).show();
			}
			// Any exception, including a null result when the download failed, shows a toast. Views
			// set before the failing key keep their new values, and the rest keep their layout
			// defaults.
			try {
				// Only the first object of the array is used.
				JSONObject json = res.getJSONObject(0);
				final String city = json.getString("City");
				placeName = json.getString("Name");
				placeLat = json.getString("Latitude");
				placeLong = json.getString("Longitude");

				name.setText(json.getString("Name"));
				busStop.setText(json.getString("Stop"));
				area.setText(json.getString("Zone"));

				// Set the address.
				final String fullAddress = json.getString("Street");
				// Street names longer than 18 characters are cut: a 25-character street shows its
				// first 18 characters plus "..", while the directions link below still uses the
				// full text.
				if (fullAddress.length() > 18) {
					address.setText(fullAddress.substring(0, 18) + "..");
				} else {
					address.setText(fullAddress);
				}

				// Get the info and event strings
				infoString = json.getString("PlaceInfo");
				eventString = json.getString("EventInfo");
				eventName = json.getString("EventName");

				// Ages 0 and 99 both show the not-specified text; any other value, such as 18, is
				// shown as the number.
				if (json.getInt("Age") == 0 || json.getInt("Age") == 99) {
					age.setText(getString(R.string.profile_age_not_specified));
				} else {
					age.setText(String.valueOf(json.getInt("Age")));
				}

				// "99999", "0" and an empty string all mean no fee. The label is made invisible, so
				// it keeps its space, and the cost view keeps its layout text.
				if (json.getString("Fee").equals("99999")
						|| json.getString("Fee").equals("0")
						|| json.getString("Fee").equals("")) {
					costText.setVisibility(View.INVISIBLE);
				} else {
					cost.setText(json.getString("Fee"));
				}

				// An opening or closing time of "0" is shown as unknown; for example Open "0" and
				// Close "3" give the label, the unknown text, " - " and "3".
				if (json.getString("Open").equals("0")
						&& json.getString("Close").equals("0")) {
					opens.setText(getString(R.string.profile_open_hours)
							+ " " + getString(R.string.profile_dont_know));
				} else if (json.getString("Open").equals("0")) {
					opens.setText(getString(R.string.profile_open_hours)
							+ " " + getString(R.string.profile_dont_know) +  " - " + json.getString("Close"));
				}	else if (json.getString("Close").equals("0")) {
					opens.setText(getString(R.string.profile_open_hours)
							+ " " + json.getString("Open") + " - " + getString(R.string.profile_dont_know));
				} else {
					opens.setText(getString(R.string.profile_open_hours)
							+ " " + json.getString("Open") + " - "
							+ json.getString("Close"));
				}

				// Rating.
				int ratingInt;
				// A rating of "0" hides the star image and shows the no-rating text instead.
				if (json.getString("Rating").equals("0")) {
					ratingLl.setVisibility(View.GONE);
					ratingStars.setVisibility(View.GONE);
					rated.setText(getString(R.string.profile_no_rating));
					rated.setVisibility(View.VISIBLE);
				} else {
					rated.setVisibility(View.GONE);
					int[] imageIds = { R.drawable.ratingzero,
							R.drawable.ratingone, R.drawable.ratingtwo,
							R.drawable.ratingthree, R.drawable.ratingfour,
							R.drawable.ratingfive, R.drawable.ratingsix,
							R.drawable.ratingseven, R.drawable.ratingeight,
							R.drawable.ratingnine, R.drawable.ratingten };

					// The rating indexes the 11 star images, so values 1 to 10 pick ratingone to
					// ratingten; a non-numeric value or one outside 0 to 10 throws and ends in the
					// toast below.
					ratingInt = Integer.parseInt(json.getString("Rating"));
					ratingStars.setImageResource(imageIds[ratingInt]);
					ratingLl.setVisibility(View.VISIBLE);
					ratingStars.setVisibility(View.VISIBLE);
				}
				// Each flag follows the same pattern: "1" turns the text to the highlight color
				// and shows yes, anything else keeps the layout color and shows no.
				if (json.getString("Outdoorservice").equals("1")) {
					openbar.setTextColor(Color.parseColor("#FF8C00"));
				}
				openbar.setText(getYesOrNo(json
						.getString("Outdoorservice")));
				if (json.getString("Cheap").equals("1")) {
					cheap.setTextColor(Color.parseColor("#FF8C00"));
				}
				cheap.setText(getYesOrNo(json.getString("Cheap")));
				if (json.getString("Afterwork").equals("1")) {
					afterwork.setTextColor(Color.parseColor("#FF8C00"));
				}
				afterwork
						.setText(getYesOrNo(json.getString("Afterwork")));

				if (json.getString("Quiz").equals("1")) {
					quiz.setTextColor(Color.parseColor("#FF8C00"));
				}
				quiz.setText(getYesOrNo(json.getString("Quiz")));

				if (json.getString("Sportsbar").equals("1")) {
					sport.setTextColor(Color.parseColor("#FF8C00"));
				}
				sport.setText(getYesOrNo(json.getString("Sportsbar")));
				if (json.getString("Live").equals("1")) {
					live.setTextColor(Color.parseColor("#FF8C00"));
				}
				live.setText(getYesOrNo(json.getString("Live")));

				directions.setVisibility(View.INVISIBLE);
				if (json.getString("Closed").equals("1")) {
					closed.setVisibility(View.VISIBLE);
				}
				directions.setVisibility(View.VISIBLE);
				directions.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// The start point is the user's stored coordinates divided by one million,
						// so 59329300 becomes 59.3293; the destination is the encoded full street
						// and city joined by a comma.
						Intent directionsIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?saddr="
										+ ((double) userData.latitude / 1000000)
										+ ","
										+ ((double) userData.longitude / 1000000)
										+ "&daddr=" + Uri.encode(fullAddress) + "," + Uri.encode(city)));
						startActivity(directionsIntent);
					}
				});

				// Download the image
				if (!json.getJSONArray("Images").isNull(0)) {
					// The large "L_" image is only remembered here for the full-screen view; the
					// download below fetches a smaller variant of the same file.
					imageURLString = ("http://www.barfinder.example/img/" + id + "/"
							+ "L_" + json.getJSONArray("Images").get(0));

					// Densities below 160 get the "xs_" file, 160 to 239 the "s_" file and 240 or
					// more the "m_" file, so a 240 dpi screen downloads "m_".
					if (densityDpi < 160) {
						String s = "http://www.barfinder.example/img/" + id + "/"
								+ "xs_" + json.getJSONArray("Images").get(0);
						DownloadAndShowImage task = new DownloadAndShowImage();
						task.execute(new String[] { s });
					} else if (densityDpi < 240) {
						String s = "http://www.barfinder.example/img/" + id + "/"
								+ "s_" + json.getJSONArray("Images").get(0);
						DownloadAndShowImage task = new DownloadAndShowImage();
						task.execute(new String[] { s });
					} else {
						String s = "http://www.barfinder.example/img/" + id + "/"
								+ "m_" + json.getJSONArray("Images").get(0);
						DownloadAndShowImage task = new DownloadAndShowImage();
						task.execute(new String[] { s });
					}
				} else if (json.getString("Club").equals("1")) {
					placeImage.setImageResource(R.drawable.beaticon);
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.somethingwrong),
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * AsyncTask for fetching the place image in the background.
		 */
		private class DownloadAndShowImage extends
				AsyncTask<String, Void, Bitmap> {

			@Override
			protected Bitmap doInBackground(String... url) {
				// Runs the blocking download off the main thread; the result may be null.
				return downloadFile(url[0]);
			}

			@Override
			protected void onPostExecute(Bitmap img) {
				// The image is set and made tappable even when the download returned null.
				placeImage.setImageBitmap(img);
				placeImage.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent popFullImage = new Intent(ProfileActivity.this,
								ShowProfileImageActivity.class);
						// Opens the large "L_" version stored by the data task, not the smaller
						// file just shown.
						popFullImage.putExtra("URL", imageURLString);
						startActivity(popFullImage);
					}
				});
			}
		}
	}

}
