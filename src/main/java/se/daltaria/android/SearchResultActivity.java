/*
 * Runs a place search built from the filters in the shared UserDataSingleton and shows the hits
 * either as a list or as markers on a map. onCreate builds the query URL and hands it to
 * GetAndShowSearchResults, which fetches the JSON off the main thread, has PlaceListOrdered order
 * it using the stored user position into results, and draws the list. Both views are then built
 * from the same results field and share the adapter field, and the switch buttons in each layout
 * go through onClick. One MapView is kept across switches and moved into each newly inflated map
 * layout, and the location overlay runs only while that layout is on screen.
 */
package se.daltaria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The activity handles the clicks of the map, list and find-me buttons itself and routes them by
 * view id in onClick.
 */
public class SearchResultActivity extends TrackedMapActivity implements View.OnClickListener{
	
	/**
	 * Created on the first switch to the map and reused after that; null is what tells
	 * addMapViewDynamically to build it.
	 */
	MapView mapView = null;
	/**
	 * Only set once the map has been shown; onPause, onResume and switchToListView act on it only
	 * in that state.
	 */
	MyLocationOverlay myLocationOverlay;
	Button meButton,switchToListView,switchToMapView;
	MapController mapController; 
    List<Overlay> mapOverlays;
	Drawable pubDrawable,clubDrawable;
	MapsOverlay placeMarkerPub,placeMarkerClub;    
	
	ProgressDialog loadingDialog;
	
	UserDataSingleton userData;
	
	ListView listView;
	/**
	 * Filled by onPostExecute and stays an empty list if the fetch or parsing fails; both the list
	 * and the map are built from it.
	 */
	ArrayList<MapViewPlaces> results = null;
	/**
	 * Replaced on each list showing; the row click listeners read place ids from whichever adapter
	 * is current.
	 */
	PlaceListArrayAdapter adapter;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	// The filters were set earlier in the shared singleton; only name and city go through
    	// Uri.encode, the rest go into the URL as stored and any spaces are then turned into %20,
    	// so with the defaults the query carries name= and city= empty and zone=%25, pub=%25 and
    	// so on.
    	userData = UserDataSingleton.getInstance();
    	//Fire async task
    	String textToSend = ("http://api.placesearch.example/WebServices/searchPlaces?"+
    	"name="+Uri.encode(userData.searchParameters.name)+"&city="+
    	Uri.encode(userData.searchParameters.city)+"&zone="+userData.searchParameters.zone+
    	"&pub="+userData.searchParameters.pub+"&club="+userData.searchParameters.club+"&outDoorService="
    	+userData.searchParameters.outDoorService+"&sportsBar="+userData.searchParameters.sportsBar+
    	"&quiz="+userData.searchParameters.quiz+"&afterWork="+userData.searchParameters.afterWork+
    	"&cheap="+userData.searchParameters.cheap+"&weekday=" +
    	userData.searchParameters.weekDay+"&date="+userData.searchParameters.date+
    	"&ageMin=0&ageMax=99&live="+userData.searchParameters.live).replaceAll(" ", "%20");

    	
    	// Nothing is shown until the task finishes: the progress dialog covers the wait and
    	// onPostExecute sets the first layout.
    	new GetAndShowSearchResults().execute(textToSend);
    	
    } 

    /**
     * Sets the list layout and wires its map button; the caller still has to give listView an
     * adapter.
     */
    private void initListUI(){
    	
    	setContentView(R.layout.searchresultlist);
        listView = (ListView) findViewById(R.id.searchpubnclublist);
        
        switchToMapView = (Button)findViewById(R.id.searchmapview);
        switchToMapView.setOnClickListener(this);
    	
        
    }
    
    /**
     * Only reachable from the list button in the map layout, so myLocationOverlay exists here;
     * location updates stop before the map leaves the screen.
     */
    private void switchToListView(){
    	myLocationOverlay.disableMyLocation();
    	
    	setContentView(R.layout.searchresultlist);
        listView = (ListView) findViewById(R.id.searchpubnclublist);
        userData = UserDataSingleton.getInstance();

        switchToMapView = (Button)findViewById(R.id.searchmapview);
        switchToMapView.setOnClickListener(this);
    
        // Flattens results into parallel arrays indexed by row, the form PlaceListArrayAdapter
        // takes; a club place gives 1 in clubs and a pub gives 0.
        String[] values = new String[results.size()];
        int[] clubs = new int[results.size()];
		int[] distance = new int[results.size()];
        int[] id = new int[results.size()];
        String[]  opens = new String[results.size()];
		String[]  closes = new String[results.size()];
        for(int i = 0; i < results.size(); i++){
           values[i] = results.get(i).name;
           if(results.get(i).club)
           	clubs[i] = 1;
           else
           	clubs[i] = 0;
           distance[i] = results.get(i).distance;
           id[i] = results.get(i).id;
           opens[i] = results.get(i).opens;
           closes[i] = results.get(i).closes;
        }
    	adapter = 
                new PlaceListArrayAdapter(this, values, clubs, distance, id,opens,closes);
    	
        listView.setAdapter(adapter);
        
        // Opens the profile of the place whose row was clicked
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
        	
        	@Override
        	public void onItemClick( AdapterView<?> arg0, View v, int position, long id )
            {
                // Each row holds the place id, read it from the adapter
                int idOfPlace = adapter.getId(position);
                Intent i = new Intent(SearchResultActivity.this,ProfileActivity.class);
				// The id travels as a string, place 42 as "42", together with the date and weekday
				// filters the search used.
				i.putExtra("ID", ""+idOfPlace);
				i.putExtra("DATE", userData.searchParameters.date);
				i.putExtra("DAY", userData.searchParameters.weekDay);
				startActivity(i);
                
            }
        });
    	
    }
    
  
	
	/**
	 * Builds fresh marker overlays from results on every switch, so repeated switches do not pile
	 * markers onto the reused map.
	 */
	private void switchToMapView(){

		
		addMapViewDynamically();
    	
    	// These lookups only work after addMapViewDynamically has set the map layout as content.
    	meButton = (Button)findViewById(R.id.findMeSearchView);
    	meButton.setOnClickListener(this);
    	
    	switchToListView = (Button)findViewById(R.id.searchlistview);
    	switchToListView.setOnClickListener(this);
		
		
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(true);
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapController = mapView.getController();
        mapOverlays = mapView.getOverlays();
        // The reused map view drops the overlays of its last showing.
        mapOverlays.clear();
        
	    // Clubs and pubs get separate overlays, so each kind is drawn with its own marker image;
	    // both are given the weekday and date filters.
	    pubDrawable = this.getResources().getDrawable(R.drawable.pubbabeer);
	    clubDrawable = this.getResources().getDrawable(R.drawable.pubbabeat);
	    placeMarkerPub = new MapsOverlay(pubDrawable,this,
	    		userData.searchParameters.weekDay,userData.searchParameters.date);
	    placeMarkerClub = new MapsOverlay(clubDrawable,this,
	    		userData.searchParameters.weekDay,userData.searchParameters.date);
	    
		myLocationOverlay = new MyLocationOverlay(this, mapView);
        // Added before the place markers, so the markers are drawn on top of it.
        mapOverlays.add(myLocationOverlay);
    	myLocationOverlay.enableMyLocation();
        
        for(int i = 0; i < results.size(); i++){        	
        	// GeoPoint takes latitude first, both as integer microdegrees, so the stored values
        	// must already be in that form.
        	GeoPoint point = new GeoPoint(results.get(i).latitude,
        			results.get(i).longitude);
        	
        	if(results.get(i).club){
                // The snippet is the open-hours label, then opening and closing time joined by " -
                // ", then the description on a new line; the place id is passed along with the
                // item.
                placeMarkerClub.addOverlay(new OverlayItem(point,
                		results.get(i).name, getString(R.string.profile_open_hours)+" "+
                		results.get(i).opens+" - "+results.get(i).closes+"\n"+
                		results.get(i).description),results.get(i).id);
        	}else{
                placeMarkerPub.addOverlay(new OverlayItem(point,
                		results.get(i).name, getString(R.string.profile_open_hours)+" "+
                		results.get(i).opens+" - "+results.get(i).closes+"\n"+
                		results.get(i).description),results.get(i).id);
        	}
        
        	
        }
        
        // Only overlays holding at least one marker are added, so a search that finds only pubs
        // adds no club layer.
        if(placeMarkerClub.size() != 0)
        mapOverlays.add(placeMarkerClub);
        if(placeMarkerPub.size() != 0)
        mapOverlays.add(placeMarkerPub);
        
	}
	
	
	/**
	 * A view can have only one parent, so the reused map is first taken out of the wrapper it sat
	 * in before it is added to the new layout's wrapper.
	 */
	private void addMapViewDynamically(){
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.searchresultmapview, null);
    	LinearLayout ll = (LinearLayout)v.findViewById(R.id.searchresultmapwrapper);
    	if(mapView == null)
    		mapView = new MapView(this, getString(R.string.testAPI));
    	else{
    	LinearLayout l2 = (LinearLayout) mapView.getParent();
    		l2.removeAllViews();
    	}
    	
		mapView.setClickable(true);
		
    	ll.addView(mapView);
		setContentView(v);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    
	    // If the target screen is already in the task, the screens above it, this one included,
	    // are closed rather than a new copy being stacked.
	    case R.id.menu_mapView:
	    	Intent d = new Intent(getBaseContext(), MapViewActivity.class);
	    	d.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(d);
	        return true;
	    
	    case R.id.menu_searchView:
	    	Intent i = new Intent(getBaseContext(), SearchActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
	        return true;
	        
	    // Feedback opens on top without clearing, so back returns to these results.
	    case R.id.menu_feedbackView:
	    	Intent t = new Intent(this, FeedbackActivity.class);
            startActivity(t);
	        return true;
	        
	    // Unknown items return false and are left to default handling.
	    default:
	        return false;
	    }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // While the map is shown, the user's location is followed only as long as the screen is.
        if(findViewById(R.id.searchresultmapwrapper) != null)
        	myLocationOverlay.enableMyLocation();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The wrapper id exists only in the map layout; with the list shown the overlay is already
        // disabled or was never created.
        if(findViewById(R.id.searchresultmapwrapper) != null)
        	myLocationOverlay.disableMyLocation();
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
		switch(v.getId()){
		case R.id.searchmapview:
			switchToMapView();
			break;
		case R.id.findMeSearchView:
			// getMyLocation is null until the overlay has a fix, and in that case the user is told
			// the position is not yet known.
			if(myLocationOverlay.getMyLocation() != null){
	    		mapController.animateTo(myLocationOverlay.getMyLocation());
	    		mapController.setZoom(16);
	    		}else{
	    			Toast.makeText(getApplicationContext(), getString(R.string.positionnotfixed), Toast.LENGTH_SHORT).show();
	    			}
			break;
		case R.id.searchlistview:
			switchToListView();
			break;
		}
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    private class GetAndShowSearchResults extends AsyncTask<String, Void, JSONArray> {
    	
    	 @Override
    	 protected void onPreExecute() {
    		 // Indeterminate dialog with an empty title, kept in a field so onPostExecute can
    		 // close it.
    		 loadingDialog = ProgressDialog.show(SearchResultActivity.this, "", getString(R.string.gettingresults), true);

    	 }
    	@Override
        protected JSONArray doInBackground(String... searchString) {
    		// Only the network fetch runs in the background; all view work waits for onPostExecute
    		// on the main thread.
    		return StaticMethods.getJSONfromURL(searchString[0]);
    	}
    	 
    	@Override
        protected void onPostExecute(JSONArray searchResult){
    		
    		// Reset first so results is never null after the task, even when parsing throws below.
    		results = new ArrayList<MapViewPlaces>();
    		
    		try {
				// A first element with ID -1 marks a search with no hits; a null or empty array
				// throws here and ends in the catch.
				if(searchResult.getJSONObject(0).getInt("ID") != -1){
					PlaceListOrdered orderedList = new PlaceListOrdered();
			        
			        // Longitude is passed before latitude, in the order the singleton stores them.
			        results = orderedList.getOrderedList(searchResult,
							userData.longitude,userData.latitude);
					
				        // The list layout must be set before listView is read below.
				        initListUI();
				        
				        // Same flattening as in switchToListView; a change to the row data has to
				        // be made in both places.
				        String[] values = new String[results.size()];
				        int[] clubs = new int[results.size()];
						int[] distance = new int[results.size()];
				        int[] id = new int[results.size()];
				        String[]  opens = new String[results.size()];
						String[]  closes = new String[results.size()];
				        for(int i = 0; i < results.size(); i++){
				           values[i] = results.get(i).name;
				           if(results.get(i).club)
				           	clubs[i] = 1;
				           else
				           	clubs[i] = 0;
				           distance[i] = results.get(i).distance;
				           id[i] = results.get(i).id;
				           opens[i] = results.get(i).opens;
				           closes[i] = results.get(i).closes;
				        }
				    	adapter = 
				                new PlaceListArrayAdapter(SearchResultActivity.this, values, clubs, distance, id,opens,closes);
				    	
				        listView.setAdapter(adapter);
				        
				        // Opens the profile of the place whose row was clicked
				        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
				        	
				        	@Override
				        	public void onItemClick( AdapterView<?> arg0, View v, int position, long id )
				            {
				                // Each row holds the place id, read it from the adapter
				                int idOfPlace = adapter.getId(position);
				                Intent i = new Intent(SearchResultActivity.this,ProfileActivity.class);
								i.putExtra("ID", ""+idOfPlace);
								i.putExtra("DATE", userData.searchParameters.date);
								i.putExtra("DAY", userData.searchParameters.weekDay);
								startActivity(i);
				                
				            }
				        });
					
				}
				else{
					// Inget hittades.
			    	setContentView(R.layout.no_results_found);
				}
			} catch (Exception e) {
				// No answer, or one that is not a list of places.
				Toast.makeText(getApplicationContext(), getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
			}
    		

			// Runs after the try block, so the dialog closes when parsing fails too.
			loadingDialog.dismiss();
    	}
    	
    
    }

}
