/*
 * Map overlay of place markers that opens a dialog when a marker is tapped. Items and their place
 * ids are kept in two parallel lists that addOverlay fills together. addOverlay then calls
 * populate so the base class reads size and createItem again. A tap shows the item's title with
 * its distance to the user's stored position, its snippet, and a button that opens ProfileActivity
 * with the place id, date and day.
 */
package se.daltaria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapsOverlay extends ItemizedOverlay<OverlayItem>
	{
	private ArrayList<OverlayItem> 	mOverlays = new ArrayList<OverlayItem>();
	/**
	 * Parallel to mOverlays: entry i is the place id of overlay i.
	 */
	private ArrayList<Integer>		mID		  = new ArrayList<Integer>();
	public Context 					mContext;
	private UserDataSingleton 		userData;
	private String date, day;
	
	public MapsOverlay(Drawable defaultMarker, Context context, String dayTemp, String dateTemp)
		{
		super(boundCenterBottom(defaultMarker));
		mContext	= context;
		userData	= UserDataSingleton.getInstance();
		day = dayTemp;
		date = dateTemp;
		}

	
	public int size()
		{
		return mOverlays.size();
		}
	
	/*
	 * Adds an overlay item together with its place ID
	 */
	public void addOverlay(OverlayItem overlay, int ID)
		{
		mOverlays.add(overlay);
		mID.add(ID);
		// populate is needed after each add so the base class sees the new item before drawing or
		// tapping it.
		populate();
		}
		
	/*
	 * Method override
	 */
	@Override
	  protected OverlayItem createItem(int i)
		{
		return mOverlays.get(i);
		}
	
	/*
	 * Method override
	 */
	@Override
	  protected boolean onTap(final int index)
		{
		OverlayItem item = mOverlays.get(index);
			
		final int itemID = mID.get(index);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setPositiveButton(R.string.more_info_overlay_pressed, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent i = new Intent(mContext,ProfileActivity.class);
	        	i.putExtra("ID",""+itemID);
	        	i.putExtra("DATE",date);
	        	i.putExtra("DAY",day);
	        	mContext.startActivity(i);
	        	}
	    });
	    // The title reads like "name, 120m", measured from the coordinates stored in the
	    // singleton.
	    dialog.setTitle(item.getTitle()+", "+StaticMethods.getDistanceBetweenPoints(mOverlays.get(index).getPoint().getLatitudeE6(), mOverlays.get(index).getPoint().getLongitudeE6(), userData.latitude, userData.longitude)+"m");
	    
	    // Snippets shorter than 18 characters are replaced by an empty message.
	    if(item.getSnippet().length()<18){
	    	dialog.setMessage("");
	    }
	    else{
	    	dialog.setMessage(item.getSnippet());
	    }
	    dialog.show();
	    return true;
	  	}
	}
