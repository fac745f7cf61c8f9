/*
 * Holds the search filters that SearchResultActivity writes into its query URL; flag filters start
 * as "%25", text and date fields empty.
 */
package se.daltaria.android;

public class SearchParams {

	public String name,city,zone,pub,club,outDoorService,sportsBar,
		quiz,afterWork,cheap,weekDay,date,live;
	
	public SearchParams(){
		quiz = "%25";
		live = "%25";
		name = "";
		afterWork = "%25";
		outDoorService = "%25";
		date = "";
		weekDay = "";
		sportsBar = "%25";
		city = "";
		zone = "%25";
		club = "%25";
		pub = "%25";
		cheap = "%25";
				
	}
	
}
