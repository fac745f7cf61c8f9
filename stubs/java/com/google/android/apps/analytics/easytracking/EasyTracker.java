// Stand-in for Google Analytics' EasyTracker (an analytics service no registry serves): it only
// logs the screens that start and stop.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void trackActivityStart(Activity activity) {
		Log.v("EasyTracker", "start " + activity.getClass().getName());
	}

	public void trackActivityStop(Activity activity) {
		Log.v("EasyTracker", "stop " + activity.getClass().getName());
	}
}
