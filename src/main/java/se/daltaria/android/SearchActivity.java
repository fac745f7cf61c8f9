/*
 * Builds the venue search form and turns the user's choices into search filters. onCreate resets
 * the extra-option filters in the shared UserDataSingleton, then either downloads the city/zone
 * list in the background or, if the singleton already holds it, calls initUI at once. initUI must
 * run only after citiesAndZones is set, because fillSpinner reads it. fillSpinner also sets
 * weekday, which searchPlaces later uses to name the chosen day. searchPlaces writes every filter
 * into searchParameters and starts SearchResultActivity, which reads them from the singleton
 * rather than from the intent.
 */
package se.daltaria.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends TrackedActivity implements View.OnClickListener{
	EditText searchField;
	Button searchButton;
	Spinner 	citySpinner,
				zoneSpinner,
				daySpinner;
	Button moreOptions;
	ToggleButton club,
	 			 pub,
	 			 both;
	final int BOX_CHECKED = 0;
	JSONArray places;
	int ageMin = 0, ageMax = 99;
	String[] daysOfWeek;
	/**
	 * Indexed Monday = 0 to Sunday = 6, the same numbering as weekday, and sent as weekDay instead
	 * of the localized daysOfWeek names.
	 */
	String[] swedishDaysOfWeek = new String[]{"Måndag","Tisdag","Onsdag","Torsdag","Fredag","Lördag","Söndag"};
	boolean searchFound;
	/**
	 * Index of "today" (Monday = 0), set by fillSpinner with the day starting at 05:00.
	 */
	int weekday;
	String clubChecked,pubChecked;
	UserDataSingleton userData;
	ProgressDialog loadingDialog;

	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    userData = UserDataSingleton.getInstance();
		// The singleton outlives this activity, so each creation resets the extra filters to the
		// "any" value used across this class, and earlier choices do not leak into a new search.
		userData.searchParameters.afterWork = "%25";
		userData.searchParameters.cheap ="%25";
		userData.searchParameters.live = "%25";
		userData.searchParameters.outDoorService = "%25";
		userData.searchParameters.quiz = "%25";
		userData.searchParameters.sportsBar = "%25";
        
		// A download that produced an empty list leaves the size at 0, so the next creation
		// downloads again.
		if(userData.citiesAndZones.size() == 0){
			new DownloadAndShowCityZones().execute(new String[] {"http://api.nightlife.example/WebServices/getZonesAndCities"});
		}else{
			initUI();
		}
	    
	}
	
	public void onNewIntent() {
		
	};
	
    public void initUI() {
		// Loaded before fillSpinner, which indexes it 0 to 6 from Monday, matching weekday.
		daysOfWeek = this.getResources().getStringArray(R.array.daysofweek);
		
	    setContentView(R.layout.search);
	    searchField = (EditText) this.findViewById(R.id.searchField);
	    searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// While a name is typed, the type toggles and more-options button are disabled.
				// They keep their checked state, which searchPlaces still reads.
				if(searchField.getText().toString().equals("")){
					moreOptions.setEnabled(true);
					club.setEnabled(true);
					pub.setEnabled(true);
					both.setEnabled(true);
				}else{
					moreOptions.setEnabled(false);
					club.setEnabled(false);
					pub.setEnabled(false);
					both.setEnabled(false);
				}
				
			}
	    	
	    });
	    searchButton = (Button) this.findViewById(R.id.searchButton);
	    searchButton.setOnClickListener(this);
	    
	    moreOptions = (Button) this.findViewById(R.id.moreoptionsbutton);	   
	    moreOptions.setOnClickListener(this);
	    
	    club = (ToggleButton) this.findViewById(R.id.clubButton);
	    club.setOnClickListener(this);
	    
	    pub = (ToggleButton) this.findViewById(R.id.pubButton);
	    pub.setOnClickListener(this);
	    
	    both = (ToggleButton) this.findViewById(R.id.bothButton);
	    both.setOnClickListener(this);
	    // Starting with "both" checked makes the default search cover any venue type.
	    both.setChecked(true);
	    
	    fillSpinner();
	    
	}
	private void fillSpinner() {
		
		ArrayAdapter<CharSequence> dayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ArrayAdapter<CharSequence> cityAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final ArrayAdapter<CharSequence> zoneAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	    // The day is considered to start at 05:00
	    Calendar c = Calendar.getInstance();
		// Shifting back five hours moves early-morning times to the previous day. For example,
		// Saturday 02:30 becomes Friday 21:30, so "today" is Friday.
		c.add(Calendar.HOUR_OF_DAY, -5);
		Date d = c.getTime();
		
		// Monday = 0 ... Sunday = 6
		int day = (d.getDay()-1+7)%7;
       
		// getDay counts Sunday = 0, so Sunday gives (0-1+7)%7 = 6 and Monday gives (1-1+7)%7 = 0.
		weekday = day;
		
		dayAdapter.add(this.getString(R.string.today));
		
		// Adds the six days after today, wrapping past Sunday, and stops at seven entries. With
		// day = 5 (Saturday) this adds indices 6,0,1,2,3,4, so a spinner position equals the
		// number of days ahead.
		for(int i = (day + 1)%7; dayAdapter.getCount() < 7; i = (i+1)%7){
			dayAdapter.add(daysOfWeek[i]);
		}
		
		daySpinner = (Spinner) this.findViewById(R.id.dayspinner);
		daySpinner.setAdapter(dayAdapter);
		
		// Cities are added in list order, so the selected position indexes citiesAndZones directly
		// in the listener below.
		for (int i = 0 ; i < userData.citiesAndZones.size(); i++) {
			cityAdapter.add(userData.citiesAndZones.get(i).city);
		}
		
		citySpinner = (Spinner) this.findViewById(R.id.cityspinner);
		citySpinner.setAdapter(cityAdapter);

		zoneSpinner = (Spinner) this.findViewById(R.id.zonespinner);
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Rebuilds the zones on each city choice: position 0 is always "all areas",
				// followed by that city's zones.
				zoneAdapter.clear();
				zoneAdapter.add(SearchActivity.this.getString(R.string.allareas));
				for(int i = 0; i < userData.citiesAndZones.get(position).zones.size();i++){
					zoneAdapter.add(userData.citiesAndZones.get(position).zones.get(i));
				}
				zoneSpinner.setAdapter(zoneAdapter);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Each toggle forces its own state to checked and clears the other two. This keeps exactly
		// one of the three checked, even when the user taps one that is already checked.
		case R.id.clubButton:
			club.setChecked(true);
			pub.setChecked(false);
			both.setChecked(false);
			break;
		case R.id.pubButton:
			club.setChecked(false);
			pub.setChecked(true);
			both.setChecked(false);
			break;
		case R.id.bothButton:
			club.setChecked(false);
			pub.setChecked(false);
			both.setChecked(true);
			break;
		case R.id.moreoptionsbutton:
			Intent t = new Intent(this, MoreSearchOptionsActivity.class);
			startActivity(t);
			break;
		case R.id.searchButton:
			searchPlaces();
			break;
			default: 
				break;
		}

	}
	public void searchPlaces(){
		
		// Club takes precedence over pub, and when only "both" is checked neither is restricted.
		if(club.isChecked()){
			clubChecked = "1";
			pubChecked = "%25";
		}
		else {
			if(pub.isChecked()){
				clubChecked = "%25";
				pubChecked = "1";
			}
			else {
				clubChecked = "%25";
				pubChecked = "%25";
			}
		}
		int deltaDay = daySpinner.getSelectedItemPosition();
		Calendar c = Calendar.getInstance();
		c.setLenient(true);
		// Applies the same 05:00 day start as fillSpinner, then moves forward by the spinner
		// position. For example, position 2 gives the day after tomorrow.
		c.add(Calendar.HOUR_OF_DAY, -5);
		c.add(Calendar.DATE, deltaDay);
		Date d = c.getTime();
		
		// Wraps past Sunday. With weekday 5 (Saturday) and deltaDay 3, the index is 8 % 7 = 1,
		// which is Tisdag.
		String day = swedishDaysOfWeek[(weekday + deltaDay)%7];
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String date = format.format(d);
		
		places = new JSONArray();
		
		
		String city = (String) citySpinner.getSelectedItem();
		// For an ArrayAdapter the item id is its position, so id 0 is the "all areas" entry added
		// first.
		String zone = "%25";
		// The first zone entry means all areas
		if(zoneSpinner.getSelectedItemId() != 0) 
			zone = (String) zoneSpinner.getSelectedItem();
		
		userData.searchParameters.city = city;
		userData.searchParameters.zone = zone;
		userData.searchParameters.club = clubChecked;
		userData.searchParameters.pub = pubChecked;
		userData.searchParameters.date = date;
		userData.searchParameters.weekDay = day;
		userData.searchParameters.name = searchField.getText().toString();
		// No extras are passed, because the results screen takes its filters from the singleton.
		Intent i = new Intent(getBaseContext(), SearchResultActivity.class);
		startActivity(i);
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	   }

	  // Perform action when any item is selected
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	  // Unknown items return false so the framework can handle them.
	  boolean returnValue = true;
	  switch(item.getItemId()){
	  case R.id.menu_mapView:
		  Intent d = new Intent(getBaseContext(), MapViewActivity.class);
		      // CLEAR_TOP finishes any activities above an existing MapViewActivity in the task
		      // instead of stacking a new one.
		      d.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      this.startActivity(d);
		  break;
	  case R.id.menu_feedbackView:
			Intent t = new Intent(this, FeedbackActivity.class);
		      
		      this.startActivity(t);
		  break;
	  default: 
		  returnValue = false;

	  }

	  return returnValue;
	 }
	  /**
	   * Unlike onClick, these two leave the "both" toggle as it is.
	   */
	  public void setClubChecked(){
		  club.setChecked(true);
		  pub.setChecked(false);
	  }
	  public void setPubChecked(){
		  club.setChecked(false);
		  pub.setChecked(true);
	  }
	  /**
	   * Set only by searchPlaces, so null until the first search.
	   */
	  public String getPubChecked(){
		  return pubChecked;
	  }
	  public String getClubChecked(){
		  return clubChecked;
	  }

	  public void setSearchField(String text){
		  searchField.setText(text);
	  }
	  
	  public boolean getSearchFound(){
		  return searchFound;
	  }

	  /**
	   * The dialog opens on the UI thread, the fetch runs in the background, and parsing and UI
	   * building run back on the UI thread.
	   */
	  private class DownloadAndShowCityZones extends AsyncTask<String, Void, JSONArray> {
		  
		  @Override
		  protected void onPreExecute() {
		       loadingDialog = ProgressDialog.show(SearchActivity.this, "",
		    		   getString(R.string.initiatingsearch), true);
		      
		      
		  }
		  @Override
		  protected JSONArray doInBackground(String... url) {
			  // Only the first URL passed to execute is fetched.
			  return StaticMethods.getJSONfromURL(url[0]);
			  
		  }
		  @Override
		  protected void onPostExecute(JSONArray json) {
			  ArrayList<CityWithZones> cityZones = new ArrayList<CityWithZones>();
			  
			  // On a failure, the cities parsed before it are still kept; with no answer, none.
			  try {
				// Expects an array of objects, each with a "city" string and a "zones" string
				// array. A null answer throws here and is caught, leaving the list empty.
				for(int i = 0; i < json.length(); i++){
					  ArrayList<String> zones = new ArrayList<String>();
					  
					  JSONObject city = json.getJSONObject(i);
					  JSONArray zone = city.getJSONArray("zones");
					  for(int n = 0; n < zone.length();n++){
						  zones.add(zone.getString(n));
					  }
					  
					  cityZones.add(new CityWithZones(zones, city.getString("city")));
				  }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			  // Assigned even after a failure, so the spinners may be empty.
			  userData.citiesAndZones = cityZones;
			  initUI();
			  // Dismissed after initUI so the dialog stays up while the layout is built.
			  loadingDialog.dismiss();
		  }
	  }
	  
}
