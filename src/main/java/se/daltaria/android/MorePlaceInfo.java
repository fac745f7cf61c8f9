/*
 * Fills a three-text screen from the starting intent's extras "title", "eventName" and "info", so
 * one layout serves both a place's description and its event.
 */
package se.daltaria.android;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;

/*
 * Shows a place's description or event: the title, the event name and the text.
 */
public class MorePlaceInfo extends TrackedActivity
	{
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_place_description);

		// The intent must carry extras, because getExtras() returns null when it has none.
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.profile_info_title)).setText(extras.getString("title"));
		((TextView) findViewById(R.id.profile_place_info)).setText(extras.getString("info"));
		((TextView) findViewById(R.id.profile_place_event)).setText(extras.getString("eventName"));
		}
	}
