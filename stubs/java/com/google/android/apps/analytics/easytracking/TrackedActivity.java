// Stand-in for Google Analytics' TrackedActivity: an Activity that reports its start and stop to
// the EasyTracker stand-in.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
	}
}
