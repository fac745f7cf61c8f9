/*
 * Lets the user check in at a Facebook place with a message and tagged friends. onCreate reads a
 * place name and coordinates from the intent extras, restores or requests a publish_checkins
 * session, and only then does initializeView start SearchPlaceOnFacebook. That task searches by
 * name near the coordinates: one hit opens the check-in view, several show a pick list, and none
 * hand over to SearchPositionOnFacebook, which lists places nearby. The chosen place's id and
 * location are kept in fields that sendCheckIn posts to me/checkins along with the ids of the
 * selected friends.
 */
package se.daltaria.android.checkin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.daltaria.android.CheckedFriends;
import se.daltaria.android.FeedbackActivity;
import se.daltaria.android.MapViewActivity;
import se.daltaria.android.R;
import se.daltaria.android.SearchActivity;
import se.daltaria.android.UserDataSingleton;

public class CheckInActivity extends Activity implements View.OnClickListener {
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	ArrayAdapter<String> arrayAdapter;
	ListView listView;
	private SharedPreferences mPrefs;
	UserDataSingleton userData;
	
	/**
	 * Latitude and longitude of the chosen Facebook place, taken from its location object rather
	 * than the intent extras; sendCheckIn sends these as the coordinates.
	 */
	double fbPlaceLat;
	double fbPlaceLong;
	
	private EditText filterText = null;
	private EditText checkInText = null;
	ArrayAdapter<Model> adapter = null;
	/**
	 * Holds the full friend list built by getModel; filterModel only reads it, so each filter
	 * starts from every friend, and sendCheckIn reads selections from it.
	 */
	List<Model> filteredFriends = new ArrayList<Model>();
	
	/**
	 * Id of the chosen place; every path that calls showCheckInView sets it first.
	 */
	Long placeId = null;
	
	ProgressDialog loadingDialog;
	
	/**
	 * Shared arguments for both search tasks: index 0 is the place name, 1 the latitude, 2 the
	 * longitude.
	 */
	String[] inputData = new String[3];
	
	private String placeName;
	private String placeLat;
	private String placeLong;
	
	private Button sendCheckinButton;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null && extras.getString("PLACENAME") != null) {
			this.placeName = extras.getString("PLACENAME");
			this.placeLat = extras.getString("PLACELAT");
			this.placeLong = extras.getString("PLACELONG");
			// The name is lowercased before the venue words are removed, so "Pizzeria Roma"
			// becomes "pizzeria roma" and then " roma", which SearchPlaceOnFacebook sends as the
			// query.
			this.placeName = placeName.toLowerCase().replace("restaurant", "");
			this.placeName = placeName.replace("restaurang", "");
			this.placeName = placeName.replace("pizzeria", "");
			this.placeName = placeName.replace("kvarterskrogen", "");
		}
		
		// Token and expiry live in this activity's private preferences; onComplete writes them
		// back after a new login.
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		
		// The view is built here only for a stored session that is still valid; otherwise it waits
		// for onComplete.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		
		// Only call authorize if the access_token has expired.
		if (!facebook.isSessionValid()) {
			
			facebook.authorize(this, new String[] { "publish_checkins" },
					new Facebook.DialogListener() {
						
						@Override
						public void onComplete(Bundle values) {
							// Saving the session lets a later launch pass isSessionValid and skip
							// the login dialog.
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("access_token", facebook.getAccessToken());
							editor.putLong("access_expires", facebook.getAccessExpires());
							editor.commit();
							initializeView();
						}
						
						@Override
						public void onFacebookError(FacebookError error) {
							
						}
						
						@Override
						public void onError(DialogError e) {
							
						}
						
						@Override
						public void onCancel() {
							
						}
					});
		} else {
			initializeView();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the send button is registered with this listener, so other ids fall through.
		switch (v.getId()) {
			case R.id.sendcheckinbutton:
				sendCheckIn();
				break;
		}
	}
	
	private void sendCheckIn() {
		List<Model> checkedFriends = new ArrayList<Model>();
	
		String text = checkInText.getText().toString();
		String friends = "";
		
		Log.v("Text", text);
		
		// Selections come from the full list rather than the filtered adapter, so a friend who is
		// selected and then hidden by the filter is still tagged.
		for (int i = 0; i < filteredFriends.size(); i++) {
			if (filteredFriends.get(i).isSelected()) {
				checkedFriends.add(filteredFriends.get(i));
			}
		}
		
		// Each id is followed by a comma, so ids 11 and 22 give "11,22," before the trailing comma
		// is removed.
		for (int i = 0; i < checkedFriends.size(); i++) {
			friends += checkedFriends.get(i).getId() + ",";
		}
		
		// Remove last ,
		if (!friends.equals("")) {
			friends = friends.substring(0, friends.length() - 1);
		}
		
		Bundle params = new Bundle();
		// Concatenating with an empty string sends the Long as its decimal text.
		params.putString("place", placeId + "");
		params.putString("message", text);
		JSONObject coordinates = new JSONObject();
		try {
			coordinates.put("latitude", fbPlaceLat);
			coordinates.put("longitude", fbPlaceLong);
			params.putString("coordinates", coordinates.toString());
			params.putString("tags", friends);

			// The request runs synchronously on the calling thread, here the click handler.
			String resp = facebook.request("me/checkins", params, "POST");

			// A response with an id counts as success and closes the activity; otherwise the user
			// stays here and can send again.
			if (new JSONObject(resp).has("id")) {
				Toast.makeText(this, CheckInActivity.this.getString(R.string.checkin_successfull), Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				Toast.makeText(this, CheckInActivity.this.getString(R.string.checking_wrong), Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(this, CheckInActivity.this.getString(R.string.checking_wrong), Toast.LENGTH_LONG)
				.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login result to the SDK so a pending authorize can finish and reach the
		// DialogListener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the SDK refresh the stored token when the activity returns to the foreground; a
		// null listener means the result is not reported.
		facebook.extendAccessTokenIfNeeded(this, null);
	}
	
	private void initializeView() {
		
		userData = UserDataSingleton.getInstance();
		
		Log.v("test", "loggade in!");

		inputData[0] = placeName;
		inputData[1] = placeLat;
		inputData[2] = placeLong;
		
		// The search runs in the background; its onPostExecute decides which layout to show.
		new SearchPlaceOnFacebook().execute(inputData);
	}
	
	private void showCheckInView() {
		// Swaps in the check-in layout, which can replace the place pick list on the same
		// activity.
		setContentView(R.layout.checkin_layout);
		listView = (ListView) findViewById(R.id.friendslist);
		listView.setTextFilterEnabled(true);
		filterText = (EditText) findViewById(R.id.filtertext);
		sendCheckinButton = (Button) findViewById(R.id.sendcheckinbutton);
		sendCheckinButton.setOnClickListener(this);
		checkInText = (EditText) findViewById(R.id.checkinmessagebox);
		filterText.addTextChangedListener(filterTextWatcher);
		
		try {
			// The adapter is built from getModel, which also fills filteredFriends, so the watcher
			// and sendCheckIn rely on this call having run.
			adapter = new InteractiveArrayAdapter(this, getModel());
			listView.setAdapter(adapter);
		} catch (Exception e) {
			
		}
		
	}
	
	private List<Model> getModel() throws MalformedURLException, IOException,
			JSONException {
		
		List<Model> list = new ArrayList<Model>();
		
		List<CheckedFriends> savedArray = userData.savedFriends;
		
		// Friends are fetched only while the singleton's cache is empty; later check-ins reuse it.
		if (savedArray.size() == 0) {
			
			String data = facebook.request("me/friends");
			JSONArray friendsArray = new JSONObject(data).getJSONArray("data");
			
			for (int i = 0; i < friendsArray.length(); i++) {
				// Each friend is stored by name and numeric id, which sendCheckIn later sends as
				// tags.
				userData.savedFriends.add(new CheckedFriends(friendsArray.getJSONObject(i).getString("name"), friendsArray.getJSONObject(i).getLong("id")));
			}
			
			// Sorts by the natural ordering of CheckedFriends, so the list order is the same on
			// every visit.
			Collections.sort(userData.savedFriends);
		}
		
		for (int i = 0; i != userData.savedFriends.size(); i++) {
			list.add(get(userData.savedFriends.get(i).name, userData.savedFriends.get(i).id));
		}
		
		// Replaces the field with new Model objects, so selections from an earlier build of the
		// view are not kept.
		filteredFriends = list;
		
		return list;
	}
	
	private List<Model> filterModel(String currentString) throws MalformedURLException, IOException,
	JSONException {
		
		List<Model> list = new ArrayList<Model>();
		
		for (int i = 0; i < filteredFriends.size(); i++) {
			// Case-insensitive prefix match: "an" keeps "Anna" but not "Johan", and an empty
			// string keeps everyone.
			if (filteredFriends.get(i).getName().toLowerCase().startsWith(currentString.toLowerCase())) {
				list.add(filteredFriends.get(i));
				Log.v("test", "added");
			}
			
		}
		
		return list;
	}
	
	
	private Model get(String s, long id) {
		return new Model(s, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_mapView:
				Intent mapIntent = new Intent(getBaseContext(),MapViewActivity.class);
				// CLEAR_TOP reuses an existing map or search activity lower in the task and drops
				// the screens above it, including this one; feedback is opened on top instead.
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mapIntent);
				return true;
			case R.id.menu_searchView:
				Intent searchIntent = new Intent(getBaseContext(),SearchActivity.class);
				searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchIntent);
				return true;
			case R.id.menu_feedbackView:
				Intent feedbackIntent = new Intent(this,FeedbackActivity.class);
				startActivity(feedbackIntent);
				return true;
			default:
				return false;
		}
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		public void afterTextChanged(Editable s) {
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// A new adapter is built on every keystroke from the returned sublist, which holds
				// the same Model objects as filteredFriends.
				adapter = new InteractiveArrayAdapter(CheckInActivity.this,
						filterModel(s.toString()));
				Log.v("test", "setAdapter");
				listView.setAdapter(adapter);
			} catch (IOException e) {

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v("test", s.toString());
		}
	};
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class SearchPlaceOnFacebook extends AsyncTask<String[], Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// This dialog stays up until a place is shown, the pick list appears, or, after a
			// fallback, SearchPositionOnFacebook finishes.
			loadingDialog = ProgressDialog.show(CheckInActivity.this, "", CheckInActivity.this.getString(R.string.checking_lookingforplace), true);
		}
		
		@Override
		protected JSONArray doInBackground(String[]... params) {
			Bundle data = new Bundle();
			// The query is the stripped place name, the center is "lat,long" from the extras (e.g.
			// "59.33,18.06"), and the radius is 100.
			data.putString("q", params[0][0]);
			data.putString("type", "place");
			data.putString("center", params[0][1] + "," + params[0][2]);
			data.putString("distance", "100");
			
			JSONArray jsonArray = new JSONArray();
			
			try {
				String foundPlaces = facebook.request("search", data);
				JSONObject jsonData = new JSONObject(foundPlaces);
				jsonArray = jsonData.getJSONArray("data");
			} catch (Exception e) {
			}
			
			return jsonArray;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				// A failed request leaves result empty, so it falls back to the search by position.
				if (result.length() == 1) {
					// Exactly one match is taken as the place without asking the user.
					placeId = result.getJSONObject(0).getLong("id");
					fbPlaceLat = result.getJSONObject(0).getJSONObject("location").getDouble("latitude");
					fbPlaceLong = result.getJSONObject(0).getJSONObject("location").getDouble("longitude");
					
					showCheckInView();
					loadingDialog.dismiss();
				} else if (result.length() > 1) {
					// Several matches fill parallel arrays indexed like the list rows, so the
					// tapped position picks the name, id and location together.
					setContentView(R.layout.checkin_several_places_found);
					ListView lv = (ListView) findViewById(R.id.whichplacelist);
					final String[] placeName = new String[result.length()];
					final double[] placeLat = new double[result.length()];
					final double[] placeLong = new double[result.length()];
					final Long[] placeIds = new Long[result.length()];
					for (int i = 0; i < result.length(); i++) {
						placeName[i] = result.getJSONObject(i).getString("name");
						placeIds[i] = result.getJSONObject(i).getLong("id");
						placeLat[i] = result.getJSONObject(i).getJSONObject("location").getDouble("latitude");
						placeLong[i] = result.getJSONObject(i).getJSONObject("location").getDouble("longitude");
					}
					
					arrayAdapter = new ArrayAdapter<String>(CheckInActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, placeName);
					
					AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							// The click handler copies the tapped place into the fields that
							// sendCheckIn reads, then shows the friend list.
							placeId = placeIds[position];
							fbPlaceLat = placeLat[position];
							fbPlaceLong = placeLong[position];
							
							showCheckInView();
						}
					};
					
					lv.setOnItemClickListener(itemClickListener);

					lv.setAdapter(arrayAdapter);
					loadingDialog.dismiss();
				} else {
					// The same inputData is passed on; the position search ignores index 0 and
					// leaves the dialog open for its own onPostExecute to close.
					new SearchPositionOnFacebook().execute(inputData);
				}
			} catch (Exception e) {
				loadingDialog.dismiss();
				return;
			}
		}
		
	}

	private class SearchPositionOnFacebook extends AsyncTask<String[], Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected JSONArray doInBackground(String[]... params) {
			Bundle data = new Bundle();
			// Without a q parameter the search returns any place within 100 of the center.
			data.putString("type", "place");
			data.putString("center", params[0][1] + "," + params[0][2]);
			data.putString("distance", "100");
			
			JSONArray jsonArray = new JSONArray();
			
			try {
				String foundPlaces = facebook.request("search", data);
				JSONObject jsonData = new JSONObject(foundPlaces);
				jsonArray = jsonData.getJSONArray("data");
			} catch (Exception e) {
			}
			
			return jsonArray;
		}
		
		@Override
		protected void onPostExecute(JSONArray places) {
			
			try {
				// The pick layout is shown even when nothing was found, since that case reuses its
				// text views.
				setContentView(R.layout.checkin_several_places_found);
				ListView lv = (ListView) findViewById(R.id.whichplacelist);
				
				if (places.length() > 0) {
					final String[] placeName = new String[places.length()];
					final double[] placeLat = new double[places.length()];
					final double[] placeLong = new double[places.length()];
					final Long[] placeIds = new Long[places.length()];
					for (int i = 0; i < places.length(); i++) {
						placeName[i] = places.getJSONObject(i).getString("name");
						placeIds[i] = places.getJSONObject(i).getLong("id");
						placeLat[i] = places.getJSONObject(i).getJSONObject("location")
								.getDouble("latitude");
						placeLong[i] = places.getJSONObject(i).getJSONObject("location")
								.getDouble("longitude");
					}
					
					arrayAdapter = new ArrayAdapter<String>(CheckInActivity.this,
							android.R.layout.simple_list_item_1, android.R.id.text1, placeName);
					
					AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							placeId = placeIds[position];
							fbPlaceLat = placeLat[position];
							fbPlaceLong = placeLong[position];
							
							showCheckInView();
						}
					};
					
					lv.setOnItemClickListener(itemClickListener);
					
					lv.setAdapter(arrayAdapter);
				} else {
					// No places found: the prompt and list are hidden and the header text is
					// replaced with the no-places message.
					TextView textView = (TextView) findViewById(R.id.whichplacetext);
					textView.setVisibility(View.GONE);
					lv.setVisibility(View.GONE);
					textView = (TextView) findViewById(R.id.facebookfoundseveralplaces);
					textView.setText(getString(R.string.checkin_foundnoplacestext));
				}
			} catch (Exception e) {
				
			}
			
			// Dismissing after the try closes the dialog left open by SearchPlaceOnFacebook in the
			// found, empty and exception cases alike.
			loadingDialog.dismiss();
		}
		
	}
}
