/*
 * Drives MapsActivity in Google-map mode through the helpers of AppTestBase. It reaches the map
 * through the RotatedMapView that is the content view's first child. It checks zoom levels and the
 * ruler, browsing by drag with its exit by button or back key, and turning screen points back to
 * map points. It also checks picking a mark's place by tapping the map while the map is drawn
 * unturned. Last it checks the layers dialog: satellite, traffic, loading a KML direction path
 * drawn as a magenta path, and the clear-map confirmation.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Zoom, browsing, a target tapped on the map, and layers in Google-map mode. */
public class GoogleMapModeTest extends AppTestBase {

	/**
	 * The RotatedMapView is the first child of the activity's content view.
	 */
	static RotatedMapView rotated(MapsActivity activity) {
		return (RotatedMapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static boolean centredOn(MyGmapView map, Location loc) {
		Point p = map.getProjection().toPixels(MyTracksUtils.getGeoPoint(loc), null);
		// Compares pixels exactly, so any offset counts as off-centre.
		return p.equals(map.getWidth() / 2, map.getHeight() / 2);
	}

	/**
	 * Moves 60 px right and 20 px down, then lifts.
	 */
	static void drag(View map) {
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 160, 120);
		touch(map, MotionEvent.ACTION_UP, 160, 120);
	}

	@Test
	public void zoomButtonsAndRuler() throws Exception {
		MapsActivity activity = launch();
		RulerIndicator ruler = (RulerIndicator) activity.findViewById(R.id.ruler_indicator);
		click(activity, R.id.ibtn_zoomout);
		assertEquals(16, rotated(activity).getMapview().getZoomLevel());
		// The ruler updates after the click, so the test waits for its text.
		waitFor(() -> ruler.mRulerText.equals("500 m"));
		assertEquals("500 m", ruler.mRulerText);
		// 500 m × 256 px × 2^15 / 40075016.686 m is about 104.66 px.
		assertEquals(500 * 256 * Math.pow(2, 15) / 40075016.686, ruler.mRulerPixels, 0.01);
		click(activity, R.id.ibtn_zoomin);
		click(activity, R.id.ibtn_zoomin);
		assertEquals(14, rotated(activity).getMapview().getZoomLevel());
		waitFor(() -> ruler.mRulerText.equals("2 km"));
		assertEquals("2 km", ruler.mRulerText);
	}

	@Test
	public void dragBrowsesAndExitReturnsToFix() throws Exception {
		MapsActivity activity = launch();
		MyGmapView map = rotated(activity).getMapview();
		// A fix is needed first so exiting browsing has a place to return to.
		fix(activity, 48.137, 11.575, 0);
		drag(map);
		View exit = activity.findViewById(R.id.ibtn_exitmapview);
		assertEquals(View.VISIBLE, exit.getVisibility());
		assertEquals(activity.getString(R.string.return_exit_browsing), ShadowToast.getTextOfLatestToast());
		// Moves the fix about 100 m north while browsing; the map must not follow.
		Location moved = fix(activity, 48.1379, 11.575, 0);
		assertFalse(centredOn(map, moved));
		click(activity, R.id.ibtn_exitmapview);
		assertTrue(centredOn(map, moved));
		assertEquals(View.GONE, exit.getVisibility());

		// A second drag must show no second browsing toast.
		int toasts = ShadowToast.shownToastCount();
		drag(map);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Back while browsing leaves browsing instead of finishing the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(centredOn(map, moved));
		assertEquals(View.GONE, exit.getVisibility());
		assertFalse(activity.isFinishing());

		// on a map turned by 90°, a point right of the display's centre lies below it on the real map
		map.setCompassBearing(90);
		// The display's centre, used as the pivot of the turn.
		Point centre = new Point(activity.getWindowManager().getDefaultDisplay().getWidth() / 2,
				activity.getWindowManager().getDefaultDisplay().getHeight() / 2);
		assertEquals(new Point(centre.x, centre.y + 100), map.getRotatedRealPoint(new Point(centre.x + 100, centre.y)));
	}

	@Test
	public void pointOnMapOpensMarkDialogWithTappedPlace() throws Exception {
		MapsActivity activity = launch();
		// With gravity along +z and the field along −x and −z, the rotation matrix gives an
		// azimuth of 90°, so the map is drawn turned by −90°.
		sense(new float[] { 0, 0, 9.81f }, new float[] { -20, 0, -40 });
		waitFor(() -> drawing(rotated(activity)).contains("rotate -90.0"));
		fix(activity, 48.137, 11.575, 0);
		click(activity, R.id.ibtn_mark_target);
		// Choosing map input enters browsing, shown by the exit button.
		dialog().findViewById(R.id.input_target_map_id).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ibtn_exitmapview).getVisibility());
		assertFalse(drawing(rotated(activity)).contains("rotate -90.0")); // unturned while pointing

		MyGmapView map = rotated(activity).getMapview();
		touch(map, MotionEvent.ACTION_DOWN, 200, 100);
		touch(map, MotionEvent.ACTION_UP, 200, 100);
		// The expected place comes from the same projection, at the tapped pixel.
		GeoPoint tapped = map.getProjection().fromPixels(200, 100);
		assertEquals(MyTracksUtils.convertLocationFormat(tapped.getLatitudeE6() / 1E6, 3, false),
				((EditText) dialog().findViewById(R.id.input_latitude_id)).getText().toString());
		assertEquals(MyTracksUtils.convertLocationFormat(tapped.getLongitudeE6() / 1E6, 3, true),
				((EditText) dialog().findViewById(R.id.input_longitude_id)).getText().toString());
		// After the tap the picking ends: the exit button hides and the turn returns.
		assertEquals(View.GONE, activity.findViewById(R.id.ibtn_exitmapview).getVisibility());
		assertTrue(drawing(rotated(activity)).contains("rotate -90.0"));
	}

	/**
	 * In the layers dialog, item 0 is satellite, 1 is traffic and 2 opens the KML file list.
	 */
	static void layers(MapsActivity activity, int item) {
		click(activity, R.id.select_layers_id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static void loadKml(MapsActivity activity, String name) {
		layers(activity, 2);
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the file by its position among the listed names.
		shadowOf(files).clickOnItem(Arrays.asList(shadowOf(files).getItems()).indexOf(name));
	}

	@Test
	public void layersSatelliteTrafficAndKmlTrack() throws Exception {
		MapsActivity activity = launch();
		MyGmapView map = rotated(activity).getMapview();
		layers(activity, 0);
		assertTrue(map.isSatellite());
		assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.gps_location_id)).getCurrentTextColor());
		layers(activity, 1);
		assertTrue(map.isTraffic());

		layers(activity, 2);
		// Without the folder, the toast names the save path.
		assertEquals(activity.getString(R.string.no_kml_file) + savePath, ShadowToast.getTextOfLatestToast());
		new File(savePath).mkdirs();
		// A KML with no coordinates must give the not-found toast.
		Files.write(new File(savePath, "empty.kml").toPath(), "<kml><Document/></kml>".getBytes());
		// Three points: the first and last share a latitude and the middle one lies 0.01° north.
		Files.write(new File(savePath, "walk.kml").toPath(), ("<kml><Document><Placemark><LineString><coordinates>\n"
				+ "  11.575,48.137,0 11.585,48.147,0 11.595,48.137,0\n</coordinates></LineString></Placemark></Document></kml>").getBytes());
		loadKml(activity, "empty.kml");
		waitFor(() -> ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.directions_not_found)));
		assertEquals(activity.getString(R.string.directions_not_found), ShadowToast.getTextOfLatestToast());

		loadKml(activity, "walk.kml");
		// Waits for the loader to fill the path and centre the map on its first point.
		waitFor(() -> activity.mDirectionPath.size() == 3 && centredOn(map, activity.mDirectionPath.get(0).mLocation));
		assertTrue(centredOn(map, activity.mDirectionPath.get(0).mLocation));
		// Expected bounds: left at the first point, right at the last, top at the northern middle
		// point, bottom at the shared latitude.
		Point first = map.getProjection().toPixels(new GeoPoint(48137000, 11575000), null);
		Point last = map.getProjection().toPixels(new GeoPoint(48137000, 11595000), null);
		Point top = map.getProjection().toPixels(new GeoPoint(48147000, 11585000), null);
		assertTrue(drawing(rotated(activity)).contains(String.format("path %08x [%d.0,%d.0][%d.0,%d.0]",
				Color.MAGENTA, first.x, top.y, last.x, last.y)));

		// The positive button of the layers dialog asks to confirm clearing the map.
		click(activity, R.id.select_layers_id);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.confirm_clear_map),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
