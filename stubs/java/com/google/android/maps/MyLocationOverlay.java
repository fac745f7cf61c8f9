// Stand-in for Google Maps v1 (com.google.android.maps): the user's position, taken from Android's
// LocationManager for every enabled provider.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private volatile GeoPoint myLocation;
	private boolean enabled;

	/**
	 * The map view is ignored and nothing is drawn on it, whereas the Maps library draws the
	 * user's position on that map.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableMyLocation() {
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			enabled = true;
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
	}

	public synchronized boolean isMyLocationEnabled() {
		return enabled;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the runnable on a background thread at the first fix, or at once when there is one. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			new Thread(runnable).start();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public void onLocationChanged(Location location) {
		List<Runnable> waiting;
		synchronized (this) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			waiting = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : waiting) {
			new Thread(runnable).start();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
