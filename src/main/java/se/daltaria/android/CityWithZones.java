/*
 * Pairs a city name with its list of zone names, keeping the given list itself rather than a copy.
 */
package se.daltaria.android;

import java.util.ArrayList;

/*
 * Every city and its' zones 
 */
public class CityWithZones{
	
	public ArrayList<String> zones;
	public String city;
	
	public CityWithZones(ArrayList<String> _zones, String _city){
		zones 	 = _zones;
		city  	 = _city;
	}
	
}
