/*
 * Runs GpsCompassMapService under Robolectric and checks its background tracking. The checks cover
 * the foreground notification, the filtering of rough fixes and the reset after a far jump. They
 * also check that saving stops once the service is destroyed, and that a bound client can stop and
 * start tracking through IGpsCompassMapService. Last comes the round trip where MapsActivity hands
 * tracking to the service and, when reopened, gets the whole track back.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** Background tracking through GpsCompassMapService. */
public class GpsCompassMapServiceTest extends AppTestBase {

	/**
	 * Each stored record takes 32 bytes, so file length / 32 counts records.
	 */
	static long records(String file) {
		return new File(app().getFilesDir(), file).length() / 32;
	}

	@Test
	public void startedServiceFiltersFixesAndSavesOnDestroy() throws Exception {
		// Start flags 0 and start id 1.
		ServiceController<GpsCompassMapService> controller = Robolectric.buildService(GpsCompassMapService.class).create()
				.startCommand(0, 1);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(app().getString(R.string.tracking), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MapsActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Three fixes: the middle one claims 500 m accuracy and must be dropped, so two records
		// remain.
		fix(app(), 48.137, 11.575, 0);
		Location rough = location(48.1379, 11.575);
		rough.setAccuracy(500);
		shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(rough);
		idle();
		fix(app(), 48.1379, 11.576, 0);
		assertEquals(2, records("RecentTrack"));
		// The route file holds one "lon,lat,alt " entry per kept fix.
		assertEquals("11.575,48.137,0.0 11.576,48.1379,0.0 ",
				new String(Files.readAllBytes(new File(app().getFilesDir(), "gps2ge_route.tmp").toPath())));
		fix(app(), 48.437, 11.575, 0); // a 33 km jump resets the track
		assertEquals(0, records("RecentTrack"));
		fix(app(), 48.4379, 11.575, 0);
		assertEquals(1, records("RecentTrack"));

		// After destroy, a further fix adds no record; CurrentLocation then holds one.
		controller.destroy();
		fix(app(), 48.4389, 11.575, 0);
		assertEquals(1, records("RecentTrack"));
		assertEquals(1, records("CurrentLocation"));
	}

	@Test
	public void boundClientStopsAndStartsTracking() throws Exception {
		ServiceController<GpsCompassMapService> controller = Robolectric.buildService(GpsCompassMapService.class).create()
				.startCommand(0, 1);
		Intent intent = new Intent(app(), GpsCompassMapService.class);
		// Registers the service's binder so bindService connects to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), controller.get().onBind(intent));
		final IGpsCompassMapService[] client = new IGpsCompassMapService[1];
		app().bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				client[0] = IGpsCompassMapService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		// While stopped, fixes are not recorded.
		assertEquals(0, client[0].StopTracking());
		fix(app(), 48.137, 11.575, 0);
		assertEquals(0, records("RecentTrack"));
		assertEquals(0, client[0].StartTracking());
		fix(app(), 48.1379, 11.575, 0);
		assertEquals(1, records("RecentTrack"));
	}

	@Test
	public void backgroundTrackRoundTrip() throws Exception {
		ActivityController<MapsActivity> app = Robolectric.buildActivity(MapsActivity.class).setup();
		fix(app.get(), 48.137, 11.575, 0);
		// Choosing background tracking finishes the activity and starts the service.
		menu(app.get(), R.string.background_track);
		assertTrue(app.get().isFinishing());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<GpsCompassMapService> service = Robolectric.buildService(GpsCompassMapService.class, started)
				.create().startCommand(0, 1);
		app.pause().stop().destroy();
		// Two fixes about 100 m apart in latitude, recorded by the service alone.
		fix(app(), 48.1379, 11.575, 0);
		fix(app(), 48.1388, 11.575, 0);
		assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

		MapsActivity reopened = launch();
		assertEquals(GpsCompassMapService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy(); // the system runs the stop after the activity's onCreate
		MapsActivityTest.gps(app()).simulateGnssStatusStarted(); // the GPS reports its status
		idle();
		// Three locations: the fix taken before leaving plus the two recorded in the background.
		assertEquals(3, reopened.mTrackLocations.size());
		assertEquals(48.1388, reopened.mCurrentLocation.getLatitude(), 1E-9);
		// 0.0018° of latitude is about 200 m.
		assertEquals("\t200.0 m", text(reopened, R.id.txt_track_stat_id));
	}
}
