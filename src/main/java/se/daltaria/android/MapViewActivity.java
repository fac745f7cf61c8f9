package se.daltaria.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapViewActivity extends TrackedMapActivity implements View.OnClickListener {

	/* Constants */
	private static final int INTERVAL_TO_UPDATE_POSITION = 20000;
	private static final int TIME_OUT_TIME = 300000;

	/* The users location */
	private LocationManager locationManager;

	LocationManager service;
	Context toastHandler;
	UserDataSingleton userData;

	/* Toggle and button things */
	ToggleButton pubToggle, clubToggle, everythingToggle, toggleEverythingList,
			togglePubList, toggleClubList;
	Button listPlaces, findMe, mapviewButton, updateListButton;

	/* The list */
	ListView listView;

	/* The Adapter to the list */
	PlaceListArrayAdapter adapter;

	/* Objects for using maps */
	MapView mapView = null;
	MapController mapController;
	MyLocationOverlay myLocationOverlay;

	/* Overlays for adding to the mapview */
	List<Overlay> mapOverlays;

	/* The Different types of overlays that the application contains */
	MapsOverlay placeMarkerPub;
	MapsOverlay placeMarker2Pub;
	MapsOverlay placeMarker3Pub;
	MapsOverlay placeMarker4Pub;
	MapsOverlay placeMarkerClub;

	/* The drawable objects that will be drawn for every overlay */
	Drawable pubDrawable, clubDrawable;
	AlertDialog choiceAlert, listAlert;
	Timer unstuckTimer, updatePosition;

	AsyncTask<String, Void, Boolean> backgroundThread;

	boolean gotPlaces, addedOk;
	boolean mapPopulated = false, locationAlert = false, fixed = false;

	boolean isInMapView = true;

	public String dateThatIsPopulated = null;
	public String dayThatIsPopulated = null;

	String date, day;

	String[] swedishDaysOfWeek = { "Måndag", "Tisdag", "Onsdag", "Torsdag",
			"Fredag", "Lördag", "Söndag" };

	ProgressDialog loadingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initialize();
	}

	public void onNewIntent() {
		Log.v("Test", "Kom in igen");
	}

	/**
	 * Initialize the class
	 */
	private void initialize() {
		addMapViewDynamically();

		// Set up the date and the day
		final Calendar c = Calendar.getInstance();
		c.setLenient(true);
		c.add(Calendar.HOUR_OF_DAY, -5);
		Date d = c.getTime();
		int weekday = (((d.getDay() - 1) + 7) % 7); // The Original value for
													// getDay is 0 = sunday, 1
													// = monday .... 6 =
													// saturday. Modified to fit
													// our database.
		day = swedishDaysOfWeek[(weekday % 7)]; // Keep the index within the
												// array
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); // TODO: Format this somewhere else
		date = format.format(d);

		// Get the location service
		service = (LocationManager) getSystemService(LOCATION_SERVICE);
		toastHandler = getApplicationContext();

		// Get the userdata
		userData = UserDataSingleton.getInstance();

		// Remember the date and day the map is populated for
		dateThatIsPopulated = date;
		dayThatIsPopulated = day;

		mapView.setBuiltInZoomControls(true);// The built in zoom control
		mapView.setSatellite(true);

		// Only initiate the Overlays if the current view is map
		if (isInMapView) {
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			mapController = mapView.getController(); // Contains pans and zooms
			mapOverlays = mapView.getOverlays();
			mapOverlays.clear(); // The new layers replace any of an earlier day

			pubDrawable = this.getResources().getDrawable(R.drawable.pubbabeer); // The
																					// pub
																					// icon
			clubDrawable = this.getResources().getDrawable(R.drawable.pubbabeat); // The
																					// club
																					// icon

			// Four pub overlays so that the pubs can be spread over several
			// layers, and one club overlay
			placeMarkerPub = new MapsOverlay(pubDrawable, this, day, date);
			placeMarker2Pub = new MapsOverlay(pubDrawable, this, day, date);
			placeMarker3Pub = new MapsOverlay(pubDrawable, this, day, date);
			placeMarker4Pub = new MapsOverlay(pubDrawable, this, day, date);

			placeMarkerClub = new MapsOverlay(clubDrawable, this, day, date);

		}

		// Get the correct gui elements
		pubToggle = (ToggleButton) findViewById(R.id.togglePub);
		clubToggle = (ToggleButton) findViewById(R.id.toggleClub);
		everythingToggle = (ToggleButton) findViewById(R.id.toggleEverything);

		listPlaces = (Button) findViewById(R.id.listview);
		findMe = (Button) findViewById(R.id.findMe);

		// Set the pushed button the user pushed
		if (isInMapView) {
			pubToggle.setChecked(false);
			clubToggle.setChecked(false);
			everythingToggle.setChecked(true);
		} else {
			pubToggle.setChecked(false);
			clubToggle.setChecked(false);
			everythingToggle.setChecked(false);
			if (togglePubList.isChecked()) {
				pubToggle.setChecked(true);
				showPubsInView();
			} else if (toggleClubList.isChecked()) {
				clubToggle.setChecked(true);
				showClubsInView();
			} else {
				everythingToggle.setChecked(true);
				showEverythingInView();
			}

		}

		unstuckTimer = new Timer();

		// A running position timer is kept, so that onPause cancels it
		if (updatePosition == null) {
			updatePosition = new Timer();
		}

		// Add clicklisteners
		listPlaces.setOnClickListener(this);
		findMe.setOnClickListener(this);

		pubToggle.setOnClickListener(this);
		clubToggle.setOnClickListener(this);
		everythingToggle.setOnClickListener(this);

		isInMapView = true;

	}

	private void addMapViewDynamically() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.main, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.mapwrapper);

		if (mapView == null) {
			mapView = new MapView(this, getString(R.string.testAPI));
		} else {
			LinearLayout l2 = (LinearLayout) mapView.getParent();
			l2.removeAllViews();
		}
		mapView.setClickable(true);
		ll.addView(mapView);

		setContentView(v);
	}

	/**
	 * Handle every click.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		/* Map elements */
		case R.id.findMe:
			// Center on the user
			if (myLocationOverlay.getMyLocation() != null) {
				mapController.animateTo(myLocationOverlay.getMyLocation());
				mapController.setZoom(16);
			}
			break;

		case R.id.togglePub:
			showPubsInView();
			break;

		case R.id.toggleClub:
			showClubsInView();
			break;

		case R.id.toggleEverything:
			showEverythingInView();
			break;

		case R.id.listview:
			switchToListView();
			break;

		/* List elements */

		case R.id.updatelist:
			new CalculateDistAndShowList().execute(); // Update the lists
			break;

		case R.id.togglePubList:
			showPubsInList();
			break;

		case R.id.toggleClubList:
			showClubsInList();
			break;

		case R.id.toggleEverythingList:
			showAllInList();
			break;

		case R.id.mapview:
			switchToMapView();
			break;

		default:
			break;

		}
	}

	/**
	 * Switch to the list view and populate the list
	 */
	private void switchToListView() {
		setContentView(R.layout.place_list_activity);

		// Initiate the needed gui layout
		listView = (ListView) findViewById(R.id.pubnclublist);
		mapviewButton = (Button) findViewById(R.id.mapview);

		toggleEverythingList = (ToggleButton) findViewById(R.id.toggleEverythingList);
		togglePubList = (ToggleButton) findViewById(R.id.togglePubList);
		toggleClubList = (ToggleButton) findViewById(R.id.toggleClubList);

		updateListButton = (Button) findViewById(R.id.updatelist);

		mapviewButton.setOnClickListener(this);

		toggleClubList.setOnClickListener(this);
		togglePubList.setOnClickListener(this);
		toggleEverythingList.setOnClickListener(this);

		updateListButton.setOnClickListener(this);

		toggleEverythingList.setChecked(false);
		togglePubList.setChecked(false);
		toggleClubList.setChecked(false);

		if (pubToggle.isChecked()) {
			togglePubList.setChecked(true);
		} else if (clubToggle.isChecked()) {
			toggleClubList.setChecked(true);
		} else {
			toggleEverythingList.setChecked(true);
		}

		// Update the list
		new CalculateDistAndShowList().execute();

		isInMapView = false;
	}

	/**
	 * Switches to the map view, calls the initializing function
	 */
	private void switchToMapView() {
		this.initialize();
	}

	/**
	 * Class for handling removal of lists and updating of items
	 */
	private class CalculateDistAndShowList extends
			AsyncTask<Void, Void, ArrayList<MapViewPlaces>> {

		/** Show a loading dialog while the list is generated */
		@Override
		protected void onPreExecute() {
			loadingDialog = ProgressDialog
					.show(MapViewActivity.this, "", Html
							.fromHtml("<font color='white'>"
									+ getString(R.string.generatingList)
									+ "</font>"), true);

		}

		/** Get an ordered list. The optimal would be to have it cached. */
		@Override
		protected ArrayList<MapViewPlaces> doInBackground(Void... t) {
			return userData.getOrderedList();
		}

		/** Display the list on the screen */
		@Override
		protected void onPostExecute(ArrayList<MapViewPlaces> orderedList) {
			ArrayList<MapViewPlaces> iteratorList = new ArrayList<MapViewPlaces>();

			if (togglePubList.isChecked()) { // Remove all club objects if only
												// pubs are checked.
				ArrayList<MapViewPlaces> Publist = new ArrayList<MapViewPlaces>();
				// Only add pubs to the list
				for (int i = 0; i < orderedList.size(); i++) {
					if (!orderedList.get(i).club) {
						Publist.add(orderedList.get(i));
					}
				}
				iteratorList = Publist;
			} else if (toggleClubList.isChecked()) { // Remove the pub
														// objects if only clubs
														// are checked

				ArrayList<MapViewPlaces> Clublist = new ArrayList<MapViewPlaces>();

				// Only add clubs to the list
				for (int i = 0; i < orderedList.size(); i++) {
					if (orderedList.get(i).club) {
						Clublist.add(orderedList.get(i));
					}
				}
				iteratorList = Clublist;
			} else {// Add everything
				iteratorList = orderedList;
			}

			String[] values = new String[50];
			int[] clubs = new int[50];
			int[] distance = new int[50];
			int[] id = new int[50];
			String opens[] = new String[50];
			String closes[] = new String[50];

			// if there are less then our literal, then change the size of the
			// arrays
			if (iteratorList.size() < 50) {
				values = new String[iteratorList.size()];
				clubs = new int[iteratorList.size()];
				distance = new int[iteratorList.size()];
				id = new int[iteratorList.size()];
				closes = new String[iteratorList.size()];
				opens = new String[iteratorList.size()];
			}

			// We only add the first 50 items to the list
			for (int i = 0; i < iteratorList.size() && i < 50; i++) {
				values[i] = iteratorList.get(i).name;
				if (iteratorList.get(i).club) {
					clubs[i] = 1;
				} else {
					clubs[i] = 0;
				}
				distance[i] = iteratorList.get(i).distance;
				id[i] = iteratorList.get(i).id;
				opens[i] = iteratorList.get(i).opens;
				closes[i] = iteratorList.get(i).closes;
			}

			// Show the list
			adapter = new PlaceListArrayAdapter(MapViewActivity.this, values,
					clubs, distance, id, opens, closes);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v, int position,
						long id) {
					int idOfPlace = adapter.getId(position);

					// Open the profile of the chosen place
					Intent i = new Intent(MapViewActivity.this,
							ProfileActivity.class);
					i.putExtra("ID", idOfPlace + "");
					i.putExtra("DAY", dayThatIsPopulated);
					i.putExtra("DATE", dateThatIsPopulated);
					startActivity(i);
				}

			});
			loadingDialog.dismiss();
		}
	}

	/**
	 * Show the pubs in the list
	 */
	public void showPubsInList() {
		if (togglePubList.isChecked()) {
			togglePubList.setChecked(true);
			toggleClubList.setChecked(false);
			toggleEverythingList.setChecked(false);
			new CalculateDistAndShowList().execute();
		} else
			togglePubList.setChecked(true);

	}

	/**
	 * Show the clubs in the list
	 */
	private void showClubsInList() {
		if (toggleClubList.isChecked()) {
			toggleClubList.setChecked(true);
			togglePubList.setChecked(false);
			toggleEverythingList.setChecked(false);
			new CalculateDistAndShowList().execute();
		} else {
			toggleClubList.setChecked(true);
		}

	}

	/**
	 * Show all in the list
	 */
	private void showAllInList() {
		if (toggleEverythingList.isChecked()) {
			toggleEverythingList.setChecked(true);
			togglePubList.setChecked(false);
			toggleClubList.setChecked(false);
			new CalculateDistAndShowList().execute();
		} else {
			toggleEverythingList.setChecked(true);
		}

	}

	/**
	 * Update map to use pub character for Pubs
	 */
	public boolean showPubsInView() {
		addedOk = true;
		if (pubToggle.isChecked()) {
			pubToggle.setChecked(true);
			clubToggle.setChecked(false);
			everythingToggle.setChecked(false);

			// Add the items to the map if it is populated.
			if (mapPopulated) {
				mapOverlays.clear();

				if (placeMarkerPub.size() != 0) {
					addedOk = mapOverlays.add(placeMarkerPub);
					if (placeMarker2Pub.size() != 0) {
						addedOk = mapOverlays.add(placeMarker2Pub);
						if (placeMarker3Pub.size() != 0) {
							addedOk = mapOverlays.add(placeMarker3Pub);
							if (placeMarker4Pub.size() != 0) {
								addedOk = mapOverlays.add(placeMarker4Pub);
							}
						}
					}
				}

				Log.v("Tag", "" + placeMarkerPub.size());
				mapOverlays.add(myLocationOverlay);
				mapView.postInvalidate();
			}
		} else {
			pubToggle.setChecked(true);
		}
		return addedOk;

	}

	/**
	 * Update map to only use Club character.
	 */
	public boolean showClubsInView() {
		addedOk = true;
		if (clubToggle.isChecked()) {
			clubToggle.setChecked(true);
			pubToggle.setChecked(false);
			everythingToggle.setChecked(false);

			if (mapPopulated) {
				mapOverlays.clear();

				if (placeMarkerClub.size() != 0) {
					addedOk = mapOverlays.add(placeMarkerClub);
				}

				mapOverlays.add(myLocationOverlay);
				mapView.postInvalidate();
			}

		} else {
			clubToggle.setChecked(true);
		}

		return addedOk;
	}

	/**
	 * Update map to show both pubs and clubs.
	 */
	public boolean showEverythingInView() {
		addedOk = true;
		if (everythingToggle.isChecked()) {
			everythingToggle.setChecked(true);
			pubToggle.setChecked(false);
			clubToggle.setChecked(false);

			if (mapPopulated) {
				mapOverlays.clear();

				// Do not add empty lists to the map
				if (placeMarkerPub.size() != 0) { // See if their size is not 0.
													// If not, then add it.
					addedOk = mapOverlays.add(placeMarkerPub);
					if (placeMarker2Pub.size() != 0) {
						addedOk = mapOverlays.add(placeMarker2Pub);
						if (placeMarker3Pub.size() != 0) {
							addedOk = mapOverlays.add(placeMarker3Pub);
							if (placeMarker4Pub.size() != 0) {
								addedOk = mapOverlays.add(placeMarker4Pub);
							}
						}
					}
				}

				if (placeMarkerClub.size() != 0) {
					mapOverlays.add(placeMarkerClub);
				}

				mapOverlays.add(myLocationOverlay);
				mapView.postInvalidate();
			}

		} else {
			everythingToggle.setChecked(true);
		}

		return addedOk;

	}

	@Override
	protected void onResume() {
		super.onResume();
		final Calendar c = Calendar.getInstance();
		c.setLenient(true);
		c.add(Calendar.HOUR_OF_DAY, -5);
		Date d = c.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		date = format.format(d);

		if (!date.equals(dateThatIsPopulated)) {
			mapPopulated = false;
			isInMapView = true; // New layers for the new day
			this.initialize();
		}
		// If maps not populated, do a repopulation
		if (!mapPopulated && !locationAlert) {
			// The maps is not populated yet

			if (positioningPossible()) {
				new Thread(new Runnable() {
					public void run() {
						JSONArray cityZonesJson = StaticMethods
								.getJSONfromURL("http://api.nightguide.example/WebServices/getZonesAndCities");
						ArrayList<CityWithZones> cityZones = new ArrayList<CityWithZones>();

						try {
							Log.v("Length", cityZonesJson.length() + "");
							for (int i = 0; i < cityZonesJson.length(); i++) {
								ArrayList<String> zones = new ArrayList<String>();
								JSONObject city = cityZonesJson.getJSONObject(i);
								JSONArray zone = city.getJSONArray("zones");
								for (int k = 0; k < zone.length(); k++) {
									zones.add(zone.getString(k));
								}
								cityZones.add(new CityWithZones(zones, city
										.getString("city")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						userData.citiesAndZones = cityZones;
					}
				}).start();
				initMap();
				// Start a timer that makes sure that the application does not
				// get stuck for infinity
				unstuckTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						TimerMethod();
					}
				}, TIME_OUT_TIME); // 5 minutes timeout if nothing found
				// The timer can be cancelled if adequate places found
				loadingDialog =
						ProgressDialog.show(this, "", Html
								.fromHtml("<font color='white'>"
										+ getString(R.string.looking_for_position_and_places)
										+ "</font>"), true);

			} else
				showNoPositionAlertDialog(R.string.no_position_available_title,
						R.string.no_position_available);
		} else if (positioningPossible()) {// We have a map, a position and is
											// currently in the application

			myLocationOverlay.enableMyLocation();

			// Basically only update the users location every
			// INTERVAL_TO_UPDATE_POSITION millisecond
			updatePosition = new Timer();
			updatePosition.schedule(new TimerTask() {
				@Override
				public void run() {
					updateUsersPosition();
				}
			}, INTERVAL_TO_UPDATE_POSITION, INTERVAL_TO_UPDATE_POSITION);

		}
	}

	/**
	 * Find out if the positioning is possible, that is if the network
	 * provider is enabled
	 */
	public boolean positioningPossible() {
		return service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Initialize the maps view's elements
	 */
	private void initMap() {
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapOverlays.add(myLocationOverlay);

		myLocationOverlay.enableMyLocation();

		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				fixed = true;
				userData.latitude = myLocationOverlay.getMyLocation()
						.getLatitudeE6();
				userData.longitude = myLocationOverlay.getMyLocation()
						.getLongitudeE6();
				mapController.animateTo(myLocationOverlay.getMyLocation());
				mapController.setZoom(16);
				runOnUiThread(new Runnable() {
					public void run() {
						backgroundThread = new PopulateMapInThread()
								.execute();
					}
				});

				// Basically only update the users location every
				// INTERVAL_TO_UPDATE_POSITION millisecond
				updatePosition = new Timer();
				updatePosition.schedule(new TimerTask() {
					@Override
					public void run() {
						updateUsersPosition();
					}
				}, 5000, INTERVAL_TO_UPDATE_POSITION);

			}
		});

	}

	/**
	 * The AlertDialog used by the application for events in the case that there
	 * is no position signified
	 * 
	 * @param title
	 *            The string id for the title
	 * @param message
	 *            The string id for the message
	 */
	private void showNoPositionAlertDialog(int title, int message) {
		locationAlert = true;

		// Building the AlertDialog
		AlertDialog.Builder choiceBuilder = new AlertDialog.Builder(this);
		choiceBuilder.setTitle(title);
		choiceBuilder.setMessage(message).setCancelable(false);
		choiceBuilder.setPositiveButton(R.string.change_location_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						choiceAlert.hide();
						locationAlert = false;
						// Open the location settings
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		choiceAlert = choiceBuilder.create();
		choiceAlert.show();
	}

	/**
	 * Load every place in the db that are close et cetera
	 */
	public boolean populateMap(int latitude, int longitude) {
		gotPlaces = false;

		// Get the places close to a certain position
		JSONArray places = StaticMethods
				.getJSONfromURL("http://api.nightguide.example/WebServices/searchEventFromCoordinates?latitude="
						+ latitude + "&longitude=" + longitude);

		try {
			if (places.length() == 1
					&& places.getJSONObject(0).getInt("ID") == -1) {
				Log.v("log_tag", "Inga ställen funna");
			} else {
				userData.receivedArray = places;
				if (places.length() > 100) {
					// More than one hundred items, spread the pubs over
					// several layers
					for (int i = 0; i < 100; i++) {
						JSONObject place = places.getJSONObject(i);
						GeoPoint point = new GeoPoint(place.getInt("Latitude"),
								place.getInt("Longitude"));
						if (place.get("club").equals("1")) {
							placeMarkerClub.addOverlay(new OverlayItem(point,
									place.getString("Name"),
									getString(R.string.profile_open_hours)
											+ " "
											+ place.getString("opens")
											+ " - "
											+ place.getString("closes")
											+ "\n" + place.getString("Info")),
									place.getInt("ID"));
						} else {
							placeMarkerPub.addOverlay(new OverlayItem(point,
									place.getString("Name"),
									getString(R.string.profile_open_hours)
											+ " "
											+ place.getString("opens")
											+ " - "
											+ place.getString("closes")
											+ "\n" + place.getString("Info")),
									place.getInt("ID"));
						}

					}
					if (places.length() > 200) {
						for (int i = 100; i < 200; i++) {
							JSONObject place = places.getJSONObject(i);
							GeoPoint point = new GeoPoint(place
									.getInt("Latitude"),
									place.getInt("Longitude"));
							if (place.get("club").equals("1")) {
								placeMarkerClub
										.addOverlay(new OverlayItem(
												point,
												place.getString("Name"),
												getString(R.string.profile_open_hours)
														+ " "
														+ place.getString("opens")
														+ " - "
														+ place.getString("closes")
														+ "\n"
														+ place.getString("Info")),
												place.getInt("ID"));
							} else {
								placeMarker2Pub
										.addOverlay(new OverlayItem(
												point,
												place.getString("Name"),
												getString(R.string.profile_open_hours)
														+ " "
														+ place.getString("opens")
														+ " - "
														+ place.getString("closes")
														+ "\n"
														+ place.getString("Info")),
												place.getInt("ID"));
							}

						}
						if (places.length() > 300) {
							// Place it into 4 different maplayers

							for (int i = 200; i < 300; i++) {
								JSONObject place = places.getJSONObject(i);
								GeoPoint point = new GeoPoint(place
										.getInt("Latitude"),
										place.getInt("Longitude"));
								if (place.get("club").equals("1")) {
									placeMarkerClub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								} else {
									placeMarker3Pub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								}

							}
							for (int i = 300; i < places.length(); i++) {
								JSONObject place = places.getJSONObject(i);
								GeoPoint point = new GeoPoint(place
										.getInt("Latitude"),
										place.getInt("Longitude"));
								if (place.get("club").equals("1")) {
									placeMarkerClub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								} else {
									placeMarker4Pub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								}
							}
						} else {// Place only three different layers of markers
							for (int i = 200; i < places.length(); i++) {
								JSONObject place = places.getJSONObject(i);
								GeoPoint point = new GeoPoint(place
										.getInt("Latitude"),
										place.getInt("Longitude"));
								if (place.get("club").equals("1")) {
									placeMarkerClub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								} else {
									placeMarker3Pub
											.addOverlay(new OverlayItem(
													point,
													place.getString("Name"),
													getString(R.string.profile_open_hours)
															+ " "
															+ place.getString("opens")
															+ " - "
															+ place.getString("closes")
															+ "\n"
															+ place.getString("Info")),
													place.getInt("ID"));
								}

							}
						}
					} else {// We only have 2 layers of items

						for (int i = 100; i < places.length(); i++) {
							JSONObject place = places.getJSONObject(i);
							GeoPoint point = new GeoPoint(place
									.getInt("Latitude"), place
									.getInt("Longitude"));
							if (place.get("club").equals("1")) {
								placeMarkerClub
										.addOverlay(new OverlayItem(
												point,
												place.getString("Name"),
												getString(R.string.profile_open_hours)
														+ " "
														+ place.getString("opens")
														+ " - "
														+ place.getString("closes")
														+ "\n"
														+ place.getString("Info")),
												place.getInt("ID"));
							} else {
								placeMarker2Pub
										.addOverlay(new OverlayItem(
												point,
												place.getString("Name"),
												getString(R.string.profile_open_hours)
														+ " "
														+ place.getString("opens")
														+ " - "
														+ place.getString("closes")
														+ "\n"
														+ place.getString("Info")),
												place.getInt("ID"));
							}

						}
					}
				} else {// Place the places in one layer only.
					for (int i = 0; i < places.length(); i++) {
						JSONObject place = places.getJSONObject(i);
						GeoPoint point = new GeoPoint(place
								.getInt("Latitude"), place
								.getInt("Longitude"));
						if (place.get("club").equals("1")) {
							placeMarkerClub
									.addOverlay(new OverlayItem(
											point,
											place.getString("Name"),
											getString(R.string.profile_open_hours)
													+ " "
													+ place.getString("opens")
													+ " - "
													+ place.getString("closes")
													+ "\n"
													+ place.getString("Info")),
											place.getInt("ID"));
						} else {
							placeMarkerPub
									.addOverlay(new OverlayItem(
											point,
											place.getString("Name"),
											getString(R.string.profile_open_hours)
													+ " "
													+ place.getString("opens")
													+ " - "
													+ place.getString("closes")
													+ "\n"
													+ place.getString("Info")),
											place.getInt("ID"));
						}

					}

				}
				// If items are added well the method returns true so that we
				// know that everything is ok.
				gotPlaces = true;
			}
		} catch (Exception e) {
			Log.v("log_tag", "error: " + e.getMessage());

		}
		return gotPlaces;

	}

	/**
	 * Handle the timeout of connection TODO: improve this to be much more
	 * dynamic
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}

	private Runnable Timer_Tick = new Runnable() {
		public void run() {

			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}

			if (!fixed) {
				mapOverlays.clear();
				myLocationOverlay.disableMyLocation();
				showNoPositionAlertDialog(
						R.string.took_to_long_for_position_title,
						R.string.took_to_long_for_position);
			} else if (!mapPopulated) {
				mapOverlays.clear();
				if (backgroundThread != null) {
					backgroundThread.cancel(true);
				}

				myLocationOverlay.disableMyLocation();
				showNoPositionAlertDialog(R.string.no_internet_title,
						R.string.no_internet);
			}
		}
	};

	private class PopulateMapInThread extends
			AsyncTask<String, Void, Boolean> {
		/** Do nothing before this action starts */
		@Override
		protected void onPreExecute() {
		}

		/** Do nothing if this action is cancelled */
		protected void onCancelled(Boolean result) {
		}

		/**
		 * The asynctasked method that populates the application with places
		 * based on the users location and current date.
		 */
		@Override
		protected Boolean doInBackground(String... city) {
			return populateMap(userData.latitude, userData.longitude);
		}

		/** Add the populated overlays to the map */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				unstuckTimer.cancel(); // Places found, the timeout is no
										// longer needed

				if (placeMarkerPub.size() != 0) { // See if their size is not 0.
													// If not, then add it.
					mapOverlays.add(placeMarkerPub);
				}

				if (placeMarker2Pub.size() != 0) { // See if their size is not
													// 0. If not, then add it.
					mapOverlays.add(placeMarker2Pub);
				}
				if (placeMarker3Pub.size() != 0) {
					mapOverlays.add(placeMarker3Pub);
				}
				if (placeMarker4Pub.size() != 0) {
					mapOverlays.add(placeMarker4Pub);
				}
				if (placeMarkerClub.size() != 0) {
					mapOverlays.add(placeMarkerClub);
				}

				mapPopulated = true;
				mapView.postInvalidate(); // Refresh the screen
			} else {
				Toast.makeText(toastHandler, "Something went wrong",
						Toast.LENGTH_LONG).show();

			}
			loadingDialog.dismiss();

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.menu_searchView:

			Intent i = new Intent(getBaseContext(), SearchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			returnValue = true;
			break;

		case R.id.menu_feedbackView:
			Intent t = new Intent(MapViewActivity.this, FeedbackActivity.class);
			startActivity(t);

			returnValue = true;
			break;

		default:
			returnValue = false;
			break;
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadingDialog != null) {
			loadingDialog.hide();
		}
		if (myLocationOverlay.isMyLocationEnabled()) {
			myLocationOverlay.disableMyLocation();
		}
		updatePosition.cancel();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void updateUsersPosition() {
		if (myLocationOverlay.getMyLocation() != null) {

			userData.latitude = myLocationOverlay.getMyLocation()
					.getLatitudeE6();

			userData.longitude = myLocationOverlay.getMyLocation()
					.getLongitudeE6();
		}
	}

	public boolean getAddedOk() {
		return addedOk;
	}

	public boolean getGotPlaces() {
		return gotPlaces;
	}

}
