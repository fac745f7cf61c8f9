// Stand-in for Google Maps v1 (com.google.android.maps): keeps the map's centre and zoom.
package com.google.android.maps;

public class MapController {
	volatile GeoPoint center;
	volatile int zoom = 1;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int setZoom(int level) {
		zoom = level;
		return zoom;
	}
}
