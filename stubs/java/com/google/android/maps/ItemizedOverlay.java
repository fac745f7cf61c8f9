// Stand-in for Google Maps v1 (com.google.android.maps): a layer of markers drawn with one Drawable.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the bounds so that the marker's bottom centre is its anchor on the map. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/** The real map reads the items here to draw them; this stand-in draws none and keeps none. */
	protected final void populate() {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}
}
