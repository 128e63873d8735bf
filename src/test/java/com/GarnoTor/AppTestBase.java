package com.GarnoTor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** The host's part for the app's tests: a temporary save folder, launching, fixes, taps and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String savePath;

	@Before
	public void setUpHost() {
		savePath = folder.getRoot().getPath() + "/maps/";
		prefs().edit().putString("pref_default_save_path_key", savePath).putString("pref_first_run_key", "1.0.1.0").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static MapsActivity launch() {
		return Robolectric.buildActivity(MapsActivity.class).setup().get();
	}

	static Location location(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** A GPS fix through the context's LocationManager, as the device hands it. */
	static Location fix(Context context, double lat, double lon, float speed) {
		Location loc = location(lat, lon);
		if (speed > 0) {
			loc.setSpeed(speed);
			loc.setBearing(45);
		}
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
		return loc;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for what the app's own threads do, running the main loop meanwhile. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void touch(View view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
}
