package se.daltaria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here (plain mvn test does not run it):
 * mvn -q test -Dtest=StartApp [-Dlat=57706500 -Dlon=11967000] [-Dscreen=FILE.png]
 * It does the host's part: builds the launcher from the manifest's launch intent, turns the network
 * location provider on, gives one fix (microdegrees), waits for the background work to end and prints
 * the screen's views with their ids and texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		giveFix(Integer.getInteger("lat", LAT), Integer.getInteger("lon", LON));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		String file = System.getProperty("screen");
		if (file != null) {
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved to " + file);
		}
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof MapView) {
			for (Overlay overlay : ((MapView) view).getOverlays()) {
				line.append(' ').append(overlay.getClass().getSimpleName());
				if (overlay instanceof ItemizedOverlay) {
					line.append('(').append(((ItemizedOverlay<?>) overlay).size()).append(" markers)");
				}
			}
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
