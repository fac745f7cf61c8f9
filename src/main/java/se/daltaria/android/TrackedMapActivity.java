package se.daltaria.android;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.MapActivity;

/*
 * The map screens' base: reports their start and stop to the tracker, as TrackedActivity does.
 */
public abstract class TrackedMapActivity extends MapActivity
	{
	@Override
	protected void onStart()
		{
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
		}
	}
