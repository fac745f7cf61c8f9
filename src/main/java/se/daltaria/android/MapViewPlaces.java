/*
 * Holds one place's map coordinates, id, name, description, club flag and opening hours, plus its
 * distance to the user; places sort nearest first.
 */
package se.daltaria.android;

public class MapViewPlaces implements Comparable<Object>
	{
	/**
	 * Stays -1 until setDistance runs, so a place that has not been measured sorts before any
	 * place with distance 0 or more.
	 */
	public int distance = -1;
	public int longitude;
	public int latitude;
	public int id;
	public String name;
	public String description;
	public boolean club;
	public String opens;
	public String closes;
	
	public MapViewPlaces(int _longitude, int _latitude, int _id, String _name, String _description, boolean _club, String _opens, String _closes)
		{
		longitude	= _longitude;
		latitude	= _latitude;
		id 			= _id;
		name 		= _name;
		description	= _description;
		club = _club;
		opens = _opens;
		closes = _closes;
		}
	/*
	 * Sets the distance from the user's position to this place
	 */
	public void setDistance(int userLong, int userLat)
		{
		// The helper takes latitude before longitude, so both pairs are passed in that order.
		distance = StaticMethods.getDistanceBetweenPoints(this.latitude, this.longitude, userLat, userLong);
		}
	
	public int compareTo(Object o1)
		{
		// Any argument that is not a MapViewPlaces throws ClassCastException.
		MapViewPlaces mvp = (MapViewPlaces) o1;
		if(this.distance > mvp.distance)
			return 1;
		else if(this.distance < mvp.distance)
			return -1;
		else
			return 0;
		}
	}
