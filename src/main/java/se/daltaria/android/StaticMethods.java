package se.daltaria.android;

import android.location.Location;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/*
 * Helpers shared by the screens: downloading the web services' JSON and measuring distances.
 */
public class StaticMethods
	{
	/**
	 * Downloads the URL and parses its body as a JSON array; null when the download or the
	 * parse fails.
	 */
	public static JSONArray getJSONfromURL(String url)
		{
		try
			{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = is.read(buffer)) != -1;)
				{
				body.write(buffer, 0, n);
				}
			is.close();
			return new JSONArray(body.toString("UTF-8"));
			}
		catch(Exception e)
			{
			Log.e("log_tag", "Error downloading " + url + ": " + e);
			return null;
			}
		}

	/**
	 * The distance in whole metres between two points in microdegrees, latitude first.
	 */
	public static int getDistanceBetweenPoints(int lat1, int lon1, int lat2, int lon2)
		{
		float[] results = new float[1];
		Location.distanceBetween(lat1 / 1E6, lon1 / 1E6, lat2 / 1E6, lon2 / 1E6, results);
		return Math.round(results[0]);
		}
	}
