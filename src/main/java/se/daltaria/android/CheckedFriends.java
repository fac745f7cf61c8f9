/*
 * Holds a friend's display name and numeric id; instances sort alphabetically by name, using
 * case-sensitive String comparison.
 */
package se.daltaria.android;

public class CheckedFriends implements Comparable<CheckedFriends>{
	public String name;
	public long id;
	public CheckedFriends(String _name, long _id){
		name = _name;
		id = _id;
	}
	
	public int compareTo(CheckedFriends another) {
		return  this.name.compareTo(another.name);
	}
}
