/*
 * Drives MapsActivity under Robolectric in its Google-map mode. It feeds the activity GPS fixes,
 * sensor readings, GNSS status events and clicks through helpers inherited from AppTestBase, then
 * checks the screen's texts, its recorded drawing calls, its fields and the files it writes into
 * its files directory. Most tests start from launch(). Tests that need the lifecycle build the
 * activity with an ActivityController, so they can save state or destroy it and then launch a
 * fresh activity that must read back the track, waypoints and target.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The main screen's jobs, in Google-map mode. */
public class MapsActivityTest extends AppTestBase {

	/**
	 * Robolectric's shadow of the activity's LocationManager, through which tests switch providers
	 * and play GNSS status events.
	 */
	static ShadowLocationManager gps(Context context) {
		return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Compares by identity: true only when the status image shows the very bitmap object held in
	 * the given field, not an equal one.
	 */
	static boolean statusImageIs(MapsActivity activity, Object bitmap) {
		return ((BitmapDrawable) activity.mImageGpsStatus.getDrawable()).getBitmap() == bitmap;
	}

	@Test
	public void startShowsScreenFirstRunDialogsAndGpsOff() throws Exception {
		// Removing the first-run key makes this launch count as the first, so the calibration,
		// history and danger dialogs open.
		prefs().edit().remove("pref_first_run_key").commit();
		// The controller is built without setup, so GPS can be switched off before the activity is
		// created and starts.
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class);
		gps(controller.get()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapsActivity activity = controller.setup().get();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof RotatedMapView);
		assertTrue(activity.findViewById(R.id.compass_view).isShown());
		assertTrue(activity.findViewById(R.id.ruler_indicator).isShown());
		assertTrue(activity.findViewById(R.id.info_panel).isShown());
		assertTrue(activity.findViewById(R.id.toolbar_panel).isShown());

		// With GPS off, the activity both toasts a hint and starts the system's location settings
		// screen.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.turn_on_gps)));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		sense(new float[] { 0, 0, 9.81f }, new float[] { -20, 0, -40 });
		// The status image is set after setup has returned, so the test polls until the view has a
		// drawable before comparing it.
		waitFor(() -> activity.mImageGpsStatus.getDrawable() != null);
		assertTrue(statusImageIs(activity, activity.mGpsStatusNotEnabled));

		// The calibration dialog is the first one shown and the history dialog the newest;
		// confirming history brings up the danger warning.
		assertEquals(activity.getString(R.string.calibrate_compass),
				shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle());
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.history_title), shadowOf(history).getTitle());
		history.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.danger_warnning_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// the dialogs show once a version
		int shown = ShadowDialog.getShownDialogs().size();
		// A second launch finds the first-run key the first launch left, so the count of shown
		// dialogs stays the same.
		launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void fixesJoinTrackTextsFilesAndMap() throws Exception {
		MapsActivity activity = launch();
		// The 0.0009° step north is about 100 m, and the given speed of 10 m/s reads as 36.0 km/h.
		fix(activity, 48.137, 11.575, 0);
		Location second = fix(activity, 48.1379, 11.575, 10);
		// Both fixes join the track, and the newest becomes mCurrentLocation.
		assertEquals(2, activity.mTrackLocations.size());
		assertEquals(second.getLatitude(), activity.mCurrentLocation.getLatitude(), 0);
		// 48.1379° is 48° plus 0.1379 × 60 = 8.274′, that is 8′ and 0.274 × 60 = 16.4″; 11.575°
		// gives 34′30.0″ the same way.
		assertEquals(" 48° 8′16.4″N\t 11°34′30.0″E", text(activity, R.id.gps_location_id));
		assertEquals("36.0 km/h", text(activity, R.id.gps_speed_id));
		assertEquals("\t100.0 m", text(activity, R.id.txt_track_stat_id));
		// Each track fix takes 32 bytes in RecentTrack, so two fixes make 64.
		assertEquals(2 * 32, new File(activity.getFilesDir(), "RecentTrack").length());
		// The route file holds one lon,lat,alt triple per fix in fix order, each followed by a
		// space.
		assertEquals("11.575,48.137,0.0 11.575,48.1379,0.0 ",
				new String(Files.readAllBytes(new File(activity.getFilesDir(), "gps2ge_route.tmp").toPath())));
		// The map is centred on the newest fix, so that fix projects to the middle pixel of the
		// map view.
		MyGmapView map = ((RotatedMapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getMapview();
		assertEquals(new android.graphics.Point(map.getWidth() / 2, map.getHeight() / 2),
				map.getProjection().toPixels(MyTracksUtils.getGeoPoint(second), null));
	}

	@Test
	public void trackFiltersAndReset() throws Exception {
		MapsActivity activity = launch();
		// A first fix is kept even with 500 m accuracy: it and five fixes 0.0001° (about 11 m)
		// apart give six track points.
		Location rough = location(48.137, 11.575);
		rough.setAccuracy(500);
		activity.onLocationChanged(rough);
		for (int i = 1; i <= 5; i++)
			activity.onLocationChanged(location(48.137 + i * 0.0001, 11.575));
		assertEquals(6, activity.mTrackLocations.size());
		Location rougher = location(48.138, 11.575);
		rougher.setAccuracy(500);
		// Once a track exists, a fix with 500 m accuracy and then a fix only 0.00001° (about 1 m)
		// past the last point add nothing. The current location stays at 48.137 + 5 × 0.0001 =
		// 48.1375.
		activity.onLocationChanged(rougher);
		activity.onLocationChanged(location(48.13701 + 5 * 0.0001, 11.575)); // 1 m on
		assertEquals(6, activity.mTrackLocations.size());
		assertEquals(48.1375, activity.mCurrentLocation.getLatitude(), 1E-9);

		// A 0.3° jump, about 33 km, does not join the track; it clears the track, the current
		// location and the RecentTrack file.
		activity.onLocationChanged(location(48.437, 11.575)); // 33 km away
		assertEquals(0, activity.mTrackLocations.size());
		assertNull(activity.mCurrentLocation);
		assertEquals(0, new File(activity.getFilesDir(), "RecentTrack").length());
	}

	@Test
	public void compassTurnsTextViewAndMap() throws Exception {
		MapsActivity activity = launch();
		fix(activity, 48.137, 11.575, 0);
		// The expected heading is the magnetic 90° plus the declination at the fix's place, so the
		// text shows a bearing from true north.
		float declination = new GeomagneticField(48.137f, 11.575f, 0, System.currentTimeMillis()).getDeclination();
		sense(new float[] { 0, 0, 9.81f }, new float[] { -20, 0, -40 }); // the phone's top points east
		String expected = (int) (90 + declination) + "° E";
		waitFor(() -> text(activity, R.id.txt_compass_status).equals(expected));
		assertEquals(expected, text(activity, R.id.txt_compass_status));
		// The compass view and the map both turn by the negative heading, formatted to one
		// decimal, as their first recorded drawing call.
		String turn = String.format("rotate %.1f", -(90 + declination));
		assertEquals(turn, drawing(activity.findViewById(R.id.compass_view)).get(0));
		View mapView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(turn, drawing(mapView).get(0));
	}

	@Test
	public void gpsStatusImageAndSatelliteCount() throws Exception {
		MapsActivity activity = launch();
		// Starting GNSS shows the acquiring image until satellites are reported.
		gps(activity).simulateGnssStatusStarted();
		idle();
		assertTrue(statusImageIs(activity, activity.mGpsStatusAcquiringImage));
		// Of three satellites, two have usedInFix (the eighth argument) set, so the count reads
		// used/seen as 2/3 and the on image shows.
		gps(activity).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 40, 100, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 40, 100, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 10, 5, 200, false, false, false, false, 0, false, 0).build());
		idle();
		assertEquals("2/3", text(activity, R.id.gps_sattelite_id));
		assertTrue(statusImageIs(activity, activity.mGpsStatusOnImage));
		// Stopping GNSS clears the count and shows the not-enabled image.
		gps(activity).simulateGnssStatusStopped();
		idle();
		assertEquals("", text(activity, R.id.gps_sattelite_id));
		assertTrue(statusImageIs(activity, activity.mGpsStatusNotEnabled));
	}

	static EditText field(Dialog dialog, int id) {
		return (EditText) dialog.findViewById(id);
	}

	/** Fills the open mark dialog and presses OK. */
	static void mark(String name, String lat, boolean asTarget) {
		Dialog dialog = dialog();
		field(dialog, R.id.input_target_name_id).setText(name);
		// A null latitude keeps the value the dialog prefilled from the current fix.
		if (lat != null)
			field(dialog, R.id.input_latitude_id).setText(lat);
		((CheckBox) dialog.findViewById(R.id.input_as_target_id)).setChecked(asTarget);
		dialog.findViewById(R.id.input_target_ok_id).performClick();
		idle();
	}

	/** Two fixes 100 m apart, the waypoint "camp" at the second and the target "hut" 1.8 km north. */
	static void trackWithMarks(MapsActivity activity) {
		// Both fixes have zero speed; the waypoint takes the position of the second one, 48.1379.
		fix(activity, 48.137, 11.575, 0);
		fix(activity, 48.1379, 11.575, 0);
		click(activity, R.id.ibtn_mark_target);
		mark("camp", null, false);
		click(activity, R.id.ibtn_mark_target);
		// 48° 9′13.2″ is 48 + 9/60 + 13.2/3600 ≈ 48.1537°, about 1.8 km north of 48.1379.
		mark("hut", " 48° 9′13.2″N", true);
	}

	@Test
	public void infoPanelAndToolbarToggle() {
		MapsActivity activity = launch();
		// Each click flips visibility. Hiding the toolbar swaps it with the show button, and
		// showing swaps them back.
		click(activity, R.id.toggle_info_id);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_panel).getVisibility());
		click(activity, R.id.toggle_info_id);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_panel).getVisibility());
		click(activity, R.id.hide_toolbar_id);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_panel).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_toolbar_id).getVisibility());
		click(activity, R.id.show_toolbar_id);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_panel).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.show_toolbar_id).getVisibility());
	}

	@Test
	public void markWaypointAndTargetAndRefusals() throws Exception {
		MapsActivity activity = launch();
		fix(activity, 48.137, 11.575, 0);
		click(activity, R.id.ibtn_mark_target);
		// The dialog is prefilled with the current fix in degrees, minutes and seconds: 0.137 × 60
		// = 8.22′, and 0.22 × 60 = 13.2″.
		assertEquals(" 48° 8′13.2″N", field(dialog(), R.id.input_latitude_id).getText().toString());
		assertEquals(" 11°34′30.0″E", field(dialog(), R.id.input_longitude_id).getText().toString());
		// The default name is four digits followed by five underscore-joined pairs of digits.
		assertTrue(field(dialog(), R.id.input_target_name_id).getText().toString().matches("\\d{4}(_\\d\\d){5}"));
		mark("camp", null, false);
		// With the target box unchecked, the mark becomes a waypoint. It is written to
		// RecentWaypoint as one 40-byte record and to the marks file by name.
		assertEquals("camp", activity.mMyWaypoints.get(0).mName);
		assertEquals(32 + 4 + 4, new File(activity.getFilesDir(), "RecentWaypoint").length());
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "gps2ge_marks.tmp").toPath())).contains("camp"));

		click(activity, R.id.ibtn_mark_target);
		// An empty name, and then a latitude past 90°, are each refused with a toast, and the
		// dialog stays open for the next try.
		mark("", null, false);
		assertEquals(activity.getString(R.string.invalid_target_name), ShadowToast.getTextOfLatestToast());
		mark("hut", "95°N", true);
		assertEquals(activity.getString(R.string.invalid_coordinate_values), ShadowToast.getTextOfLatestToast());
		mark("hut", " 48° 9′13.2″N", true);
		// Checked as a target, the mark sets the target location and name and joins the target
		// history, but is not added as a waypoint.
		assertEquals(48.1537, activity.mTargetMarkedLocation.getLatitude(), 1E-4);
		assertEquals("hut", activity.mTargetName);
		assertEquals(1, activity.mMyWaypoints.size());
		assertEquals("hut", activity.mTargetHistory.get(0).mName);

		// The map's recorded drawing must include both names and the dashed line to the target.
		List<String> drawn = drawing(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("text camp", "text hut", "dashed line")));
	}

	@Test
	public void markedWaypointOutlivesRecreation() {
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
		fix(controller.get(), 48.137, 11.575, 0);
		click(controller.get(), R.id.ibtn_mark_target);
		String name = field(dialog(), R.id.input_target_name_id).getText().toString();
		Bundle saved = new Bundle();
		// State is saved while the mark dialog is open, so the waypoint being marked has to go
		// into the bundle.
		controller.saveInstanceState(saved);
		Parcel parcel = Parcel.obtain(); // the system keeps saved state as a parcel
		// Passing the bundle through a Parcel makes the Waypoint survive real parcelling instead
		// of being handed over as the same object.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MapsActivity next = Robolectric.buildActivity(MapsActivity.class)
				.setup(parcel.readBundle(MapsActivity.class.getClassLoader())).get();
		Waypoint restored = ReflectionHelpers.getField(next, "mMarkingWaypoint");
		assertEquals(name, restored.mName);
		assertEquals(48.137, restored.mLocation.getLatitude(), 1E-9);
	}

	@Test
	public void targetHistoryOpensMarkDialog() throws Exception {
		MapsActivity activity = launch();
		click(activity, R.id.ibtn_mark_target);
		// With no target marked yet, the history button only toasts that none is found.
		dialog().findViewById(R.id.input_target_histroy_id).performClick();
		idle();
		assertEquals(activity.getString(R.string.target_not_found), ShadowToast.getTextOfLatestToast());
		fix(activity, 48.137, 11.575, 0);
		click(activity, R.id.ibtn_mark_target);
		mark("hut", " 48° 9′13.2″N", true);
		click(activity, R.id.ibtn_mark_target);
		dialog().findViewById(R.id.input_target_histroy_id).performClick();
		idle();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Each history item reads name-distance. The hut is about 1.86 km from the fix at 48.137,
		// which shows rounded as 2 km.
		assertEquals("hut-2 km", shadowOf(list).getItems()[0].toString());
		// Picking an item refills the mark dialog with that target's name and coordinates.
		shadowOf(list).clickOnItem(0);
		idle();
		assertEquals("hut", field(dialog(), R.id.input_target_name_id).getText().toString());
		assertEquals(" 48° 9′13.2″N", field(dialog(), R.id.input_latitude_id).getText().toString());
	}

	@Test
	public void clearTrackAfterConfirmation() throws Exception {
		MapsActivity activity = launch();
		trackWithMarks(activity);
		menu(activity, R.string.clear_track);
		// After the confirmation, the test joins mLocateMyLocationThread and idles the looper
		// again before checking the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		activity.mLocateMyLocationThread.join();
		idle();
		// the track starts again at the last known fix
		assertEquals(1, activity.mTrackLocations.size());
		assertEquals(48.1379, activity.mCurrentLocation.getLatitude(), 1E-9);
		// Waypoints and target are gone, while the track keeps the one fix it restarted with.
		assertEquals(0, activity.mMyWaypoints.size());
		assertNull(activity.mTargetMarkedLocation);
		assertEquals("", text(activity, R.id.txt_track_stat_id));
		// One 32-byte fix is left in RecentTrack; RecentWaypoint is emptied, and RecentTarget is
		// removed rather than emptied.
		assertEquals(32, new File(activity.getFilesDir(), "RecentTrack").length());
		assertEquals(0, new File(activity.getFilesDir(), "RecentWaypoint").length());
		assertFalse(new File(activity.getFilesDir(), "RecentTarget").exists());
	}

	@Test
	public void shareExportLocationAndTrack() throws Exception {
		MapsActivity activity = launch();
		menu(activity, R.string.share_track);
		// Item 1 shares the current location; before any fix there is none, so only a toast
		// appears.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(activity.getString(R.string.your_location_not_available), ShadowToast.getTextOfLatestToast());
		trackWithMarks(activity);

		menu(activity, R.string.share_track);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends in a map query for the current fix, with the comma percent-encoded
		// as %2C.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("q=loc:48.1379%2C11.575"));

		menu(activity, R.string.share_track);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 opens a save dialog whose name field defaults to a name ending in .kml.
		EditText name = (EditText) save.findViewById(MapsActivity.DIALOG_SAVE_PATH_EDIT_ID);
		assertTrue(name.getText().toString().endsWith(".kml"));
		name.setText("trip.kml");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File trip = new File(savePath, "trip.kml");
		// The file is written asynchronously, so the test polls its length before reading it.
		waitFor(() -> trip.length() > 0);
		String kml = new String(Files.readAllBytes(trip.toPath()));
		assertTrue(kml, kml.contains("11.575,48.137,0.0 11.575,48.1379,0.0"));
		assertTrue(kml, kml.contains("<name>camp</name>") && kml.contains("<name>hut</name>"));

		menu(activity, R.string.share_track);
		// Item 2 writes share_track.kml into the save path and sends it through a chooser as a
		// file Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(savePath, "share_track.kml");
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new String(Files.readAllBytes(shared.toPath())).contains("11.575,48.1379,0.0"));
	}

	@Test
	public void demoPlaysFixesUntilChosenAgain() throws Exception {
		MapsActivity activity = launch();
		menu(activity, R.string.demo);
		// Demo fixes arrive over time, the first at longitude -74.008, and they update the speed
		// text like real ones.
		waitFor(() -> activity.mTrackLocations.size() >= 3);
		assertEquals(-74.008, activity.mTrackLocations.get(0).getLongitude(), 1E-9);
		assertTrue(text(activity, R.id.gps_speed_id).endsWith("km/h"));
		menu(activity, R.string.demo);
		// Choosing demo again stops playback. After a short settle, the track size must not change
		// over the next half second.
		Thread.sleep(300);
		int played = activity.mTrackLocations.size();
		Thread.sleep(500);
		assertEquals(played, activity.mTrackLocations.size());
	}

	@Test
	public void calibrateCompassDialog() {
		MapsActivity activity = launch();
		menu(activity, R.string.calibrate_compass);
		assertEquals(activity.getString(R.string.calibrate_compass_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backTwiceExitsAndStateComesBack() throws Exception {
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
		MapsActivity activity = controller.get();
		trackWithMarks(activity);
		// The first back press only warns with a toast; a second press finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.more_return_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// The finished activity is destroyed and a new one launched, which must restore track,
		// waypoints, target and history.
		controller.pause().stop().destroy();

		MapsActivity next = launch();
		assertEquals(2, next.mTrackLocations.size());
		assertEquals(48.1379, next.mCurrentLocation.getLatitude(), 1E-9);
		assertEquals("camp", next.mMyWaypoints.get(0).mName);
		assertEquals(48.1537, next.mTargetMarkedLocation.getLatitude(), 1E-4);
		assertEquals("hut", next.mTargetName);
		assertEquals("hut", next.mTargetHistory.get(0).mName);
	}

	@Test
	public void screenDestroyedBySystemKeepsTrackAndTarget() throws Exception {
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
		trackWithMarks(controller.get());
		// Here the activity is destroyed without finishing, as the system may do, and the next
		// launch still restores track and target.
		controller.pause().stop().destroy();

		MapsActivity next = launch();
		assertEquals(2, next.mTrackLocations.size());
		assertEquals(48.1537, next.mTargetMarkedLocation.getLatitude(), 1E-4);
	}
}
