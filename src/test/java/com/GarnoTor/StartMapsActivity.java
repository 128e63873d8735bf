/*
 * Hosts the app on the JVM. main passes the fixes to the single test through a system property,
 * runs that test with JUnit, prints any failure traces and exits with 0 on success or 1 on
 * failure. The test starts MapsActivity and plays each fix through the shadow LocationManager, ten
 * seconds of main-looper time apart. It prints the screen's texts after each fix and again at the
 * end.
 */
package com.GarnoTor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: launches MapsActivity, hands it the GPS fixes
 * given as "lat,lon" arguments through the LocationManager as a device would, and prints what the
 * screen shows. Run by: mvn -q test-compile exec:exec -Dfixes="lat,lon lat,lon ..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartMapsActivity {
	/**
	 * Three fixes heading north: the first two about 100 m apart, the third also moving 0.0006°
	 * east.
	 */
	private static final String DEFAULT_FIXES = "48.13700,11.57500 48.13790,11.57500 48.13880,11.57560";

	public static void main(String[] args) {
		// Arguments are joined with single spaces, the form that start() splits on whitespace.
		System.setProperty("start.fixes", args.length > 0 ? String.join(" ", args) : DEFAULT_FIXES);
		Result result = JUnitCore.runClasses(StartMapsActivity.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		// Each pair is split on the comma into latitude and longitude; a malformed number throws
		// and fails the test.
		for (String pair : System.getProperty("start.fixes").trim().split("\\s+")) {
			String[] latLon = pair.split(",");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(latLon[0]));
			fix.setLongitude(Double.parseDouble(latLon[1]));
			// Every fix gets 5 m accuracy and the current wall-clock and elapsed times.
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// a receiver gives speed and bearing from its last fix, here ten seconds before
			if (last != null) {
				// Speed is distance over the 10 s gap: for the 100 m first step, 10 m/s.
				fix.setSpeed(last.distanceTo(fix) / 10);
				fix.setBearing(last.bearingTo(fix));
			}
			shadowOf(locationManager).simulateLocation(fix);
			// Idling the main looper ten seconds matches the gap used for speed and runs the work
			// the fix posted before the texts are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			System.out.println("fix " + pair + ": " + text(activity, R.id.gps_location_id) + " | track"
					+ text(activity, R.id.txt_track_stat_id));
			last = fix;
		}
		System.out.println("map mode:  " + (activity.mCurrentMapMode == activity.GOOGLE_MAP_MODE ? "Google map" : "offroad map"));
		System.out.println("location:  " + text(activity, R.id.gps_location_id));
		System.out.println("speed:     " + text(activity, R.id.gps_speed_id));
		System.out.println("track:    " + text(activity, R.id.txt_track_stat_id));
		System.out.println("compass:   " + text(activity, R.id.txt_compass_status));
		System.out.println("satellites: " + text(activity, R.id.gps_sattelite_id));
	}

	private static String text(MapsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
