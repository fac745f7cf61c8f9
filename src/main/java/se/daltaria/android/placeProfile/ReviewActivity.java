/*
 * Shows the reviews of one place, whose identifier arrives in the launching intent's "ID" extra
 * and is kept by onCreate. Each time the activity starts, onStart fetches the reviews as a JSON
 * array and keeps only entries with non-empty review text. It then either shows a no-reviews
 * layout or fills a list through ReviewListArrayAdapter with parallel arrays of text, name,
 * numeric user id and rating. Both layouts carry a write-review button that opens
 * WriteReviewActivity with the same place identifier, and the options menu jumps to the map,
 * search or feedback screens.
 */
package se.daltaria.android.placeProfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;

import se.daltaria.android.FeedbackActivity;
import se.daltaria.android.MapViewActivity;
import se.daltaria.android.R;
import se.daltaria.android.SearchActivity;
import se.daltaria.android.StaticMethods;

public class ReviewActivity extends Activity implements View.OnClickListener{
    private ListView listView;
    private ReviewListArrayAdapter adapter;
    /**
     * Place identifier from the intent; onStart puts it in the request and onClick passes it on to
     * WriteReviewActivity.
     */
    private String id;
    private Button writeReviewButton;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // The launching intent must carry extras; without an "ID" key, getString returns null and
        // the request is built with that null as text.
        id=i.getExtras().getString("ID");
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Fetching in onStart rather than onCreate reloads the list every time the activity
        // becomes visible again, for example after returning from WriteReviewActivity where a
        // review was just posted.
        JSONArray result = StaticMethods.getJSONfromURL("http://service.example/webservices/getReviews?id="+id);
        // Receives only the entries whose review field is non-empty, so an entry with a rating but
        // blank text never reaches the list.
        JSONArray reviewResults = new JSONArray();
        
        Log.v("Result",""+result);
        
        try {
            //Filters out results with no reviews in them:
            for(int i=0; i<result.length(); i++)
                if(!result.getJSONObject(i).getString("review").equals(""))
                    reviewResults.put(result.getJSONObject(i));
            
            //If no reviews are to be displayed:
            if(reviewResults.length()==0) {
                // The no-reviews layout still offers the write-review button, and the early return
                // skips the list setup below.
                setContentView(R.layout.review_noreviewfound);
                writeReviewButton=(Button) findViewById(R.id.writereviewbutton);
                writeReviewButton.setOnClickListener(this);
                return;
            }
            
            setContentView(R.layout.profile_review);
            
            // The button is looked up and wired again because this second layout inflates its own
            // button instance.
            writeReviewButton=(Button) findViewById(R.id.writereviewbutton);
            writeReviewButton.setOnClickListener(this);
            
            listView = (ListView) findViewById(R.id.reviewlist);

            // Four parallel arrays indexed by list position; the adapter reads the same index from
            // each, so they must stay equal in length and order.
            String[] review = new String[reviewResults.length()];
            String[] name = new String[reviewResults.length()];
            // This local long array shadows the String field id for the rest of the try block,
            // while onClick still sees the field holding the place identifier.
            long[] id = new long[reviewResults.length()];
            int[] rating = new int[reviewResults.length()];
            
            for(int i=0; i<reviewResults.length(); i++) {
                review[i] = reviewResults.getJSONObject(i).getString("review");
                name[i] = reviewResults.getJSONObject(i).getString("name");
                id[i] = reviewResults.getJSONObject(i).getLong("facebookId");
                // The rating is expected to lie between 0 and 10, because the adapter uses it as
                // an index into an eleven-entry icon table.
                rating[i] = reviewResults.getJSONObject(i).getInt("rating");
            }
            
            adapter = new ReviewListArrayAdapter(this, review, name, id, rating);
            listView.setAdapter(adapter);
        }
        catch(Exception e){
            // No answer, or a review without its fields.
            Toast.makeText(this, getString(R.string.somethingwrong), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // Only the write-review button is handled; clicks from any other view fall through the
        // switch with no effect.
        switch (v.getId()) {
            case R.id.writereviewbutton:
                Intent i = new Intent(this, WriteReviewActivity.class);
                i.putExtra("ID",id);
                startActivity(i);
                break;
        }
        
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
        // Map and search start with FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the back
        // stack comes forward and the activities above it, this one included, are closed. Feedback
        // opens on top instead. Unknown items return false so the framework handles them.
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
