package se.daltaria.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Builds the place list from a received array once and keeps it
 * sorted by distance to the user's position.
 */
public class PlaceListOrdered
	{
	private boolean 					listIsStructured = false;
	private ArrayList<MapViewPlaces>	places;
	
	public PlaceListOrdered()
		{
		places = new ArrayList<MapViewPlaces>();
		}
	
	/*
	 * Returns the ordered received placelist
	 */
	public ArrayList<MapViewPlaces> getOrderedList(JSONArray receivedArray, int longitude, int latitude)
		{
		// After the first successful build, receivedArray is ignored. The kept list only gets new
		// distances and is sorted again.
		if(listIsStructured)
			{
			for(int i = 0; i < places.size(); i++)
				{
				places.get(i).setDistance(longitude, latitude);
				}
			Collections.sort(places);
			}
		else
			{
			// The list counts as built only when every entry parsed; otherwise the next call
			// parses again.
			if(initializePlaces(receivedArray))
				{
				for(int i = 0; i < places.size(); i++)
					{
					places.get(i).setDistance(longitude, latitude);
					}
				Collections.sort(places);
				listIsStructured = true;
				}
			}
		return places;
		}
	
	/*
	 * Sets up the placelist
	 */
	private boolean initializePlaces(JSONArray receivedArray)
		{
		try{
			for(int i = 0; i < receivedArray.length(); i++)
				{
				JSONObject json = receivedArray.getJSONObject(i);
				// get returns the parsed JSON value, so only the string "1" marks a club; a number
				// 1 does not.
				if(json.get("club").equals("1"))
					{
					// Coordinates and id must be integers, and every field must be present, or the
					// whole parse fails.
					places.add(new MapViewPlaces(json.getInt("Longitude"),json.getInt("Latitude"),json.getInt("ID"),json.getString("Name"), json.getString("Info"), true, json.getString("opens"), json.getString("closes")));
					}
				else
					{
					places.add(new MapViewPlaces(json.getInt("Longitude"),json.getInt("Latitude"),json.getInt("ID"),json.getString("Name"), json.getString("Info"), false, json.getString("opens"), json.getString("closes")));
					}
				}
		}catch(Exception e)
			{
			Log.v("log_tag","error: " + e.getMessage());
			// The entries parsed before the failure are dropped, so the next call starts anew.
			places.clear();
			return false;
			}
		return true;
		}
	}
