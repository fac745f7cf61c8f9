/*
 * Lists the user's Facebook friends together with a place each of them checked in at. onCreate
 * restores a saved access token and expiry from this activity's private preferences. If the
 * session is then not valid, it starts the authorize dialog, saves the new token on success and
 * only then builds the view. initializeView fetches the friend list, refills and sorts the shared
 * singleton's savedFriends, and requests each friend's check-ins. It passes the resulting text
 * rows to PlaceListArrayAdapter, with the same fixed icon, distance, id and empty hours for every
 * row.
 */
package se.daltaria.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsViewActivity extends Activity {
	PlaceListArrayAdapter adapter;
	ListView listView;
	UserDataSingleton userData;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Preferences private to this activity, holding "access_token" and "access_expires" between
	 * launches.
	 */
	private SharedPreferences mPrefs;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		// A missing token (null) or a missing expiry (0) is simply not applied to the Facebook
		// object.
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		// The view is built right away only for a stored session that is still valid; otherwise it
		// waits for authorize to complete.
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}
		
		if(!facebook.isSessionValid()) {
			// The error and cancel callbacks are empty, so a failed or cancelled login leaves the
			// activity without a content view and shows no message.
			facebook.authorize(this, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values){
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token", facebook.getAccessToken());
						editor.putLong("access_expires", facebook.getAccessExpires());
						editor.commit();

						initializeView();
					}

					@Override
					public void onFacebookError(FacebookError error){}

					@Override
					public void onError(DialogError e){}

					@Override
					public void onCancel(){}
			});
		} else {
			initializeView();
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the SDK, which then calls the authorize listener set up in
		// onCreate.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// With a null listener, a refreshed token is not written back to the preferences.
		facebook.extendAccessTokenIfNeeded(this, null);
	}
    
    private void initializeView() {
		int[] id;
		String opens[], closes[];
		userData = UserDataSingleton.getInstance();
		Log.v("test", "loggade in!");
		
		setContentView(R.layout.friends);
		listView = (ListView) findViewById(R.id.searchpubnclublist);
		
		ArrayList<String> namesandcheckin = new ArrayList<String>();
		
	    try {
	    	// Facebook.request blocks and runs here on the UI thread: one request for the list
	    	// plus one per friend, so 20 friends mean 21 round trips before the list appears.
	    	String str = facebook.request("me/friends");
			try {
					JSONArray jArray = new JSONObject(str).getJSONArray("data");
					// The shared friend list is filled anew, sorted by name as the check-in keeps it.
					userData.savedFriends.clear();
					for(int i = 0; i<jArray.length(); i++) {
						// Each friend object needs a "name" and a numeric "id"; a missing one
						// throws JSONException, which is only logged and leaves no adapter set.
						userData.savedFriends.add(new CheckedFriends(jArray.getJSONObject(i).getString("name"), jArray.getJSONObject(i).getLong("id")));  
					}		    
					Collections.sort(userData.savedFriends);
					//for each friend, look up the latest checkin
				    for(int i = 0; i < userData.savedFriends.size(); i++){
					    // One request per friend; only friends with at least one checkin get a
					    // row, using the first entry. An answer without data gives no row.
					    str = facebook.request(userData.savedFriends.get(i).id+"/checkins");
				      	JSONArray checks = new JSONObject(str).optJSONArray("data");
				      	
				      	if(checks != null && checks.length()!=0){
				      		Log.v("String",""+checks.getJSONObject(0).getJSONObject("place").getString("name"));
				      		// Name and place are joined with no separator, so "Friend" and "Bar"
				      		// give the row text "FriendBar".
				      		namesandcheckin.add(userData.savedFriends.get(i).name+checks.getJSONObject(0).getJSONObject("place").getString("name"));
				      	}
				      	
				    }
			    Log.v("String",""+namesandcheckin.size());
			    String[] values = new String[namesandcheckin.size()];
				int clubs[] = new int[namesandcheckin.size()];
				int distance[] = new int[namesandcheckin.size()];
				id = new int[namesandcheckin.size()];
				opens 	 = new String[namesandcheckin.size()];
				closes 	 = new String[namesandcheckin.size()];
			    for(int i = 0; i < namesandcheckin.size(); i++){
			    	values[i] = namesandcheckin.get(i);
					// Traced through PlaceListArrayAdapter, club 1 picks the club icon and
					// distance 3 shows "3 m". Id 3 puts every row in cache slot 3, and the empty
					// hours show the text alone.
					clubs[i] = 1;
					distance[i] = 3;
					id[i] = 3;
					opens[i] = "";
					closes[i] = "";
				}
					    
			    adapter = new PlaceListArrayAdapter(this, values,
							clubs, distance, id, opens, closes);
			    listView.setAdapter(adapter);
				  
				  
		    } catch(JSONException e) {
		    		e.printStackTrace();
			}
	    } catch (IOException e) {
	    	// Only network failures show a toast; JSON errors are only logged.
	    	Toast.makeText(this, getString(R.string.somethingwrong), Toast.LENGTH_LONG).show();
	    }
    }

}
