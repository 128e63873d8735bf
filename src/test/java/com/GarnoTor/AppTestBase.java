/*
 * Gives every test a fresh temporary save folder, the stored preferences, mounted storage and both
 * compass sensors before each test runs. Its static helpers drive the app as a device would: they
 * launch MapsActivity, send GPS fixes and sensor values, click views and menu items, and touch
 * views. Each step is followed by draining the main looper so its posted work runs. waitFor polls
 * for work done on the app's own threads. drawing records a view's draw calls as short strings so
 * tests can assert on what was drawn.
 */
package com.GarnoTor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for the app's tests: a temporary save folder, launching, fixes, taps and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Ends in "/maps/" and does not exist until a test creates it.
	 */
	String savePath;

	@Before
	public void setUpHost() {
		savePath = folder.getRoot().getPath() + "/maps/";
		// commit writes synchronously, so the values are stored before any activity is launched.
		prefs().edit().putString("pref_default_save_path_key", savePath).putString("pref_first_run_key", "1.0.1.0").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both sensors must be registered so getDefaultSensor in sense finds them.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Accelerometer and magnetic-field values, as the device's sensors report them. */
	static void sense(float[] gravity, float[] magnetic) {
		// Sends gravity first, then the magnetic field, each to every registered listener.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic).build());
	}

	/** Opens the options menu, as the menu key does, and picks the item with this title. */
	static void menu(Activity activity, int titleId) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Clicks every item whose title matches, then drains the looper.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
		idle();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static MapsActivity launch() {
		// setup runs the activity through create, start, resume and makes it visible.
		return Robolectric.buildActivity(MapsActivity.class).setup().get();
	}

	static Location location(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// 5 m accuracy and the current time.
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** A GPS fix through the context's LocationManager, as the device hands it. */
	static Location fix(Context context, double lat, double lon, float speed) {
		Location loc = location(lat, lon);
		// A positive speed also sets bearing 45, so TrackOverlay draws the heading arrow; speed 0
		// sets neither, so it draws the dot.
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
		// Polls at most 250 × 20 ms, about 5 s, and returns without failing; the caller's assert
		// then reports a timeout.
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

	/** What a view draws, one line a call: turns, texts, lines (dashed or not), paths by colour. */
	static List<String> drawing(View view) {
		final List<String> calls = new ArrayList<String>();
		// Canvas's three-argument rotate calls rotate(degrees) between two translations, so this
		// override also records turns about a point. Paths are recorded by colour in 8 hex digits
		// and bounds, for example "path ffff00ff [l,t][r,b]".
		view.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				calls.add(String.format("rotate %.1f", degrees));
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				calls.add("text " + text);
			}

			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				calls.add(paint.getPathEffect() != null ? "dashed line" : "line");
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				calls.add(String.format("path %08x %s", paint.getColor(), bounds.toShortString()));
			}
		});
		return calls;
	}

	static void touch(View view, int action, float x, float y) {
		// Down and event times are 0 and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
}
