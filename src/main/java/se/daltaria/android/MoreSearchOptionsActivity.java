/*
 * Screen of six checkboxes that edit the filter flags in the shared singleton's searchParameters.
 * onCreate sets each box from its flag, checked only when the flag equals "1", and then registers
 * this activity as the click listener. onClick writes "1" or "%25" back to the matching flag at
 * once, so there is no save step and the values outlive this screen. The options menu leads to
 * search, map or feedback.
 */
package se.daltaria.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

public class MoreSearchOptionsActivity extends TrackedActivity implements View.OnClickListener
	{
	CheckBox afterWorkCheck, quizCheck, liveCheck, cheapCheck, sportsBarCheck, outDoorCheck;

	/**
	 * Obtained through getInstance, so other screens reading searchParameters see the changes made
	 * here.
	 */
	UserDataSingleton userData;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		userData = UserDataSingleton.getInstance();
		
		//moreSearchOptions view
		setContentView(R.layout.moresearchoptions);
		
		afterWorkCheck = (CheckBox)findViewById(R.id.afterworkcheck);
		cheapCheck = (CheckBox)findViewById(R.id.cheapcheck);
		liveCheck = (CheckBox)findViewById(R.id.livecheck);
		quizCheck = (CheckBox)findViewById(R.id.quizcheck);
		sportsBarCheck = (CheckBox)findViewById(R.id.sportbarcheck);
		outDoorCheck = (CheckBox)findViewById(R.id.outdoorcheck);
		
		
		// Any value other than "1", "%25" included, leaves the box unchecked; every flag must be
		// non-null here or equals throws.
		if(userData.searchParameters.afterWork.equals("1")){
			afterWorkCheck.setChecked(true);
		}
		else{
			afterWorkCheck.setChecked(false);
		}
		if(userData.searchParameters.live.equals("1")){
			liveCheck.setChecked(true);
		}
		else{
			liveCheck.setChecked(false);
		}
		if(userData.searchParameters.cheap.equals("1")){
			cheapCheck.setChecked(true);
		}
		else{
			cheapCheck.setChecked(false);
		}
		if(userData.searchParameters.quiz.equals("1")){
			quizCheck.setChecked(true);
		}
		else{
			quizCheck.setChecked(false);
		}
		if(userData.searchParameters.sportsBar.equals("1")){
			sportsBarCheck.setChecked(true);
		}
		else{
			sportsBarCheck.setChecked(false);
		}
		if(userData.searchParameters.outDoorService.equals("1")){
			outDoorCheck.setChecked(true);
		}
		else{
			outDoorCheck.setChecked(false);
		}
		
		
		
		// Listeners are attached after the initial setChecked calls; setChecked does not fire an
		// OnClickListener, so restoring the state writes nothing back.
		afterWorkCheck.setOnClickListener(this);
		cheapCheck.setOnClickListener(this);
		liveCheck.setOnClickListener(this);
		quizCheck.setOnClickListener(this);
		sportsBarCheck.setOnClickListener(this);
		outDoorCheck.setOnClickListener(this);
		
		}
	
	/**
	 * These lifecycle overrides only call through to the superclass.
	 */
	@Override
	   protected void onStart() {
	      super.onStart();     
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
	
	/*
	 * Listens to checkbox presses.
	 */
	public void onClick(View v)
		{
		// Dispatches on the clicked view's id; by the time onClick runs the box has already
		// toggled, so isChecked gives the new state.
		switch (v.getId())
			{
			case R.id.afterworkcheck:
				if(afterWorkCheck.isChecked()){
					userData.searchParameters.afterWork = "1";
				}
				else{
					// Every option writes this same "%25" text when unchecked, and onCreate reads
					// it back as unchecked.
					userData.searchParameters.afterWork = "%25";
				}
				break;
			case R.id.cheapcheck:
				if(cheapCheck.isChecked()){
					userData.searchParameters.cheap = "1";
				}
				else{
					userData.searchParameters.cheap = "%25";
				}
				break;
			case R.id.livecheck:
				if(liveCheck.isChecked()){
					userData.searchParameters.live = "1";
				}
				else{
					userData.searchParameters.live = "%25";
				}
				break;
			case R.id.quizcheck:
				if(quizCheck.isChecked()){
					userData.searchParameters.quiz = "1";
				}
				else{
					userData.searchParameters.quiz = "%25";
				}
				break;
			case R.id.sportbarcheck:
				if(sportsBarCheck.isChecked()){
					userData.searchParameters.sportsBar = "1";
				}
				else{
					userData.searchParameters.sportsBar = "%25";
				}
				break;
			case R.id.outdoorcheck:
				if(outDoorCheck.isChecked()){
					userData.searchParameters.outDoorService = "1";
				}
				else{
					userData.searchParameters.outDoorService = "%25";
				}
				break;
				
			default:
				break;
			}
		}
	
	/*
	 * Creates the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	    
	}
	
	/*
	 * Handle menu item selection
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Search and map are started with FLAG_ACTIVITY_CLEAR_TOP, while feedback is not, so
	    // feedback opens on top of this screen and Back returns here.
	    switch (item.getItemId()) {
	        case R.id.menu_searchView:
	        	{
	        	Intent i = new Intent(getBaseContext(), SearchActivity.class);
	        	//clears the backstack
	    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	        	startActivity(i);
	        	return true;
	        	}
	        case R.id.menu_mapView:
	        	{
	        	Intent i = new Intent(getBaseContext(), MapViewActivity.class);
	        	//clears the backstack
	    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	    		startActivity(i);
	        	return true;
	        	}  
	  
	        case R.id.menu_feedbackView:
	        	{
	        	Intent i = new Intent(this, FeedbackActivity.class);
	        	startActivity(i);
	        	return true;
	        	}
	        default:
	            // Unhandled ids return false so the platform's default menu handling goes on.
	            return false;
	    }
	}

	}
