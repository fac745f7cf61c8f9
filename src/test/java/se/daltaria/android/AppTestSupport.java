package se.daltaria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: a fresh UserDataSingleton, waiting on background work, a location fix. */
public abstract class AppTestSupport {
	/** Between the places of Göteborg's centre in stubs/data.json. */
	static final int LAT = 57706500, LON = 11967000;

	@Before
	public void freshSharedState() throws Exception {
		Field instance = UserDataSingleton.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper, while the app's threads work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the view shows a downloaded bitmap of the given width. */
	protected static void waitForImage(ImageView view, int width) throws InterruptedException {
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Gives the network provider's fix to the listeners, in microdegrees. */
	static void giveFix(int lat, int lon) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat / 1E6);
		location.setLongitude(lon / 1E6);
		location.setAccuracy(50);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The drawable resource that an ImageView in the row shows. */
	protected static int imageRes(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Reads back from the server replacement. */
	protected static JSONArray server(String path) {
		return StaticMethods.getJSONfromURL("http://service.example" + path);
	}
}
