/*
 * Keeps one shared store, created on the first getInstance call, of the user's position, the last
 * received place array, the search filters, cities with zones and saved friends.
 */
package se.daltaria.android;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;

public class UserDataSingleton {
	private static UserDataSingleton instance = null;
	
	public int longitude;
	public int latitude;
	public JSONArray receivedArray;

	private PlaceListOrdered orderedList;
	
	public SearchParams searchParameters; 
	
	public ArrayList<CityWithZones> citiesAndZones;

	public ArrayList<CheckedFriends> savedFriends;
	
	public View[] PlaceListArrayViews;
	private UserDataSingleton() {
		orderedList = new PlaceListOrdered();
		searchParameters = new SearchParams();
		citiesAndZones = new ArrayList<CityWithZones>();
		savedFriends = new ArrayList<CheckedFriends>();	
		PlaceListArrayViews = new View[2000];
	}
	
	/**
	 * Synchronized, so two threads calling at once cannot both see null and build separate
	 * instances.
	 */
	public static synchronized UserDataSingleton getInstance()
	{
		if (instance == null)
			instance = new UserDataSingleton();
		return instance;
	}

	/**
	 * Orders receivedArray by the stored position; it needs receivedArray set first, and longitude
	 * is passed before latitude.
	 */
	public ArrayList<MapViewPlaces> getOrderedList()
	{
		return orderedList.getOrderedList(receivedArray, longitude, latitude);
	}
}
