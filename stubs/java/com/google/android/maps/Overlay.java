// Stand-in for Google Maps v1 (com.google.android.maps): a layer on the map.
package com.google.android.maps;

public abstract class Overlay {
}
