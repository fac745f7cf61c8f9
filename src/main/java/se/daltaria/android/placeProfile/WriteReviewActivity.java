/*
 * Lets a signed-in user post a review of the place named by the "ID" extra. onCreate restores a
 * saved access token and expiry from private preferences and, if the session is not valid, runs
 * the Facebook authorize flow, whose result returns through onActivityResult; the form is built by
 * initializeView only once a valid session exists. initializeView loads the user's first name and
 * id with a "me" request and starts DownloadUserInfo for the profile picture. onClick sends place
 * id, user id, doubled rating, encoded review and name to the review service and closes the screen
 * when the reply's first element is "1".
 */
package se.daltaria.android.placeProfile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.daltaria.android.FeedbackActivity;
import se.daltaria.android.MapViewActivity;
import se.daltaria.android.R;
import se.daltaria.android.SearchActivity;
import se.daltaria.android.StaticMethods;

public class WriteReviewActivity extends Activity implements View.OnClickListener{

    /**
     * Client holding the login session; its token and expiry are restored from and saved to
     * mPrefs, so a login survives restarts of the activity.
     */
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    /**
     * Preferences from getPreferences, private to this activity, holding the "access_token" and
     * "access_expires" keys.
     */
    private SharedPreferences mPrefs;

    private TextView userName;
    private ImageView userImage;
    private EditText userReview;
    private RatingBar userRating;
    private Button sendReview;

    /**
     * Set by the "me" request in initializeView and used by the picture download and by the post;
     * they stay null if that request fails.
     */
    private String firstName;
    private String id=null;
    /**
     * Place identifier; stays null when the activity is started without extras.
     */
    private String placeId=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
            this.placeId = extras.getString("ID");

        mPrefs = getPreferences(MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        // 0 is the default meaning no stored expiry, and in that case the check below leaves the
        // client's own expiry untouched.
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
            facebook.setAccessToken(access_token);
        }
        // A stored session that is still valid builds the view at once; otherwise authorize does.
        if(expires != 0) {
            facebook.setAccessExpires(expires);
        }
        if(!facebook.isSessionValid()) {
            // An empty permission array asks for no extra permissions. On completion the new token
            // and expiry are committed before the view is built, while cancel or error leaves the
            // screen without content.
            facebook.authorize(this,
                  new String[] {}, new Facebook.DialogListener() {
                      @Override
                      public void onCancel() {}
                      @Override
                      public void onComplete(Bundle values) {
                          SharedPreferences.Editor editor = mPrefs.edit();
                          editor.putString("access_token", facebook.getAccessToken());
                          editor.putLong("access_expires", facebook.getAccessExpires());
                          editor.commit();
                          initializeView();
                      }
  
                      @Override
                      public void onError(DialogError error) {}
  
                      @Override
                      public void onFacebookError(FacebookError fberror) {}
            });
        } else {
            initializeView();
        }
    }

    
    /**
     * Results must be passed to authorizeCallback, or a login that ran through another activity
     * never reaches the DialogListener in onCreate.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
        

    private void initializeView() {
        setContentView(R.layout.writereview_layout);
        
        userImage = (ImageView) findViewById(R.id.userfbimage);
        userName = (TextView) findViewById(R.id.reviewusername); 
        userRating = (RatingBar) findViewById(R.id.userratingbar);
        userReview = (EditText) findViewById(R.id.userreview);
        sendReview = (Button) findViewById(R.id.sendreviewbutton);
        sendReview.setOnClickListener(this);
        
        JSONObject me;
        try {
            // Any exception from the request or from parsing is caught and ignored, leaving the
            // name label empty and firstName and id null.
            me = new JSONObject(facebook.request("me"));
            firstName = me.getString("first_name");
            userName.setText(firstName);
            id = me.getString("id");
        }
        catch(Exception e){
            
        }

        // Started only after id is assigned, because the background download reads that field to
        // build the picture address.
        DownloadUserInfo dui =  new DownloadUserInfo();
        dui.execute();
    }
    
    private class DownloadUserInfo extends AsyncTask<Void, Void, Bitmap> {
        protected void onPreExecute() {
        }

        protected void onCancelled(Boolean result) {
        }

        protected Bitmap doInBackground(Void... params) {
            // Reads the activity's id field, so it depends on initializeView having set it before
            // execute.
            return downloadFile("https://graph.facebook.com/" + id +"/picture");
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            if(image!=null) 
                userImage.setImageBitmap(image);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sendreviewbutton:
            try {
                // The rating bar value is doubled and truncated to an int, so 3.5 becomes 7 and
                // 2.25 becomes 4, giving the whole-number scale the review list maps to its rating
                // icons.
                int rating = (int)(userRating.getRating()*2);
                // Review text and name are URL-encoded as UTF-8 for the query string; a null
                // firstName makes encode throw, which ends in the failure toast below.
                String review = URLEncoder.encode(userReview.getText().toString(),"UTF-8");
                String name = URLEncoder.encode(firstName,"UTF-8");
                JSONArray msgSent = StaticMethods.getJSONfromURL("http://service.example/WebServices/postReview?placeId="+placeId+"&userId="+id+"&rating="+rating+"&review="+review+"&name="+name);
                Log.v("Test", msgSent.toString());
                // A first reply element of "1" means success; finish returns to the review list,
                // whose onStart then reloads the reviews.
                if(msgSent.getString(0).equals("1")) {
                    Toast.makeText(this, getString(R.string.writereview_successfull), Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
                    Toast.makeText(this, getString(R.string.writereview_unsuccessfull), Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e){
                Toast.makeText(this, getString(R.string.writereview_unsuccessfull), Toast.LENGTH_LONG).show();
            }
            break;
        default:
        }
        
    }
    
    /**
     * Returns the decoded bitmap, or null when connecting, reading or decoding fails, with
     * IOExceptions printed and swallowed.
     */
    private static Bitmap downloadFile(String fileUrl) {
        URL myFileUrl = null;
        Bitmap bmImg = null;
        try {
            myFileUrl = new URL(fileUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmImg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent d;
        // Map and search start with FLAG_ACTIVITY_CLEAR_TOP, closing the activities above an
        // existing instance, this one included. Feedback opens on top, and unknown items return
        // false.
        switch (item.getItemId()) {
        case R.id.menu_mapView:
            d=new Intent(getBaseContext(), MapViewActivity.class);
            d.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(d);
            return true;

        case R.id.menu_searchView:
            Intent i=new Intent(getBaseContext(), SearchActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
            
        case R.id.menu_feedbackView:
            Intent t = new Intent(this, FeedbackActivity.class);
            startActivity(t);
            return true;

        default:
            return false;
        }

    }
}
