/*
 * Adapter that turns parallel arrays (name, club flag, distance, place id, opening and closing
 * time) into list rows. Each newly built row starts a background thread that asks a web service
 * for the place's image names. When a name comes back, the thread downloads the small image and
 * posts it to the row's ImageView on the UI thread.
 */
package se.daltaria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;

public class PlaceListArrayAdapter extends ArrayAdapter<String>
	{
	private final Context context;
	/**
	 * All the arrays are indexed by list position and must be at least as long as values, which
	 * sets the row count.
	 */
	private final String[] values;
	private final int[] club;
	private final int[] distance;
	private final int[] id;
	private final String opens[];
	private final String closes[];
	private final UserDataSingleton userData;

	
	public PlaceListArrayAdapter(Context context, String[] values,
	    int[] club,int[] distance,int[] _id,String[] opens,String[] closes)
		{
	    super(context, R.layout.rowlayout, values);
	    this.context 	= context;
	    this.values 	= values;
	    this.club 		= club;
	    this.distance 	= distance;
	    this.id 		= _id;
	    this.opens 		= opens;
	    this.closes 	= closes;
	    
	    userData = UserDataSingleton.getInstance();
	}
	
	/**
	 * Row views are cached per place id in the shared singleton. The id must fit that array, and a
	 * cached view is returned, ignoring convertView, unless it is still shown in a list; either way
	 * the row shows the distance of this list's position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
		{
	    if(userData.PlaceListArrayViews[id[position]] == null || userData.PlaceListArrayViews[id[position]].getParent() != null)
	    	{
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    final View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
		    final TextView textView = (TextView) rowView.findViewById(R.id.label);
		    final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		    // Hours appear only when both are non-empty, as in "Pub\n20:00 - 02:00"; if either is
		    // empty, only the name is shown.
		    if(opens[position].equals("") || closes[position].equals(""))
		    	{
		    	textView.setText(values[position]);
		    	}
		    else
		    	{
			    textView.setText(values[position] + "\n"+
		    				     (opens[position]+" - "+closes[position]));
		    	}

			// A flag of 1 selects the club icon; any other number gets the default icon.
			if(club[position] == 1)
				{
			    imageView.setImageResource(R.drawable.beaticon);
				}
			else
				{
			    imageView.setImageResource(R.drawable.icon);
				}
		    
		    // loads the place image in the background
		    new Thread(new Runnable(){
		    	// A thread starts only when a row is built, not when a cached row is returned.
		    	public void run(){
		    		Log.v("Id",""+id[position]);
		    		JSONArray json = StaticMethods.getJSONfromURL("http://android.daltaria.se/webservices/getImages?placeId="+id[position]);
		    		// A null or empty reply keeps the icon chosen above; otherwise the first entry
		    		// names the file, fetched with an "XS_" prefix in the place id's folder.
		    		if(json != null && json.length()!=0){
							try {
								final Bitmap bmp = downloadFile("http://www.daltaria.se/img/"+id[position]+"/XS_"+json.getString(0));
								// The bitmap is set through post because views may only be changed
								// on the UI thread.
								rowView.post(new Runnable() {
							         public void run() {
							        	 imageView.setImageBitmap(bmp);
							         }
							    });
							} catch (Exception e) { }
		    		}
		    	}
		    }).start();
		    
		    // The row is cached before its image arrives; the thread keeps references to this same
		    // view, so the image still lands in the cached row.
		    userData.PlaceListArrayViews[id[position]] = rowView;
	    	}
	    ((TextView) userData.PlaceListArrayViews[id[position]].findViewById(R.id.distance)).setText(distance[position]+" m");
	    return userData.PlaceListArrayViews[id[position]];
	    }
	
	/**
	 * Opens the URL, decodes the stream into a Bitmap and returns it; an IOException is logged and
	 * gives null.
	 */
	private static Bitmap downloadFile(String fileUrl)
		{
		URL myFileUrl = null;
		Bitmap bmImg = null;
		try
			{
			myFileUrl = new URL(fileUrl);
			}
		catch (MalformedURLException e)
			{
			e.printStackTrace();
			}
		try
			{
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);
			is.close();
			}
		catch (IOException e)
	    	{
			e.printStackTrace();
		    }
		return bmImg;
		}
	
	/**
	 * Returns the place id at a list position, the same id that indexes the row cache.
	 */
	public int getId(int position){
		return id[position];
	}
	}
