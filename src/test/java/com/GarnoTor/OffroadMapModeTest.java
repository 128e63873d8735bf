/*
 * Runs MapsActivity in offroad mode, where the content is an OffroadMapView, and checks the
 * thinned drawing cache, the zoom ruler, the four map modes cycled by one button, and dragging
 * with glide. Tests start through launchOffroad, which stores offroad as the last mode and hands
 * the view its surface; the mode test does the same after switching into offroad. Drawing is
 * checked either as pixels of a natively rendered bitmap or as recorded call strings.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Track, zoom, map modes and browsing in offroad mode. */
public class OffroadMapModeTest extends AppTestBase {

	/**
	 * The map view is the content's first child, whichever class the current mode uses.
	 */
	static View content(MapsActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Opens in offroad mode, the one saved last, and makes the map's surface as a device does. */
	static MapsActivity launchOffroad() {
		// Storing 1 as the last map mode makes launch open in offroad mode.
		prefs().edit().putInt("pref_last_map_mode", 1).commit();
		MapsActivity activity = launch();
		OffroadMapView map = (OffroadMapView) content(activity);
		map.enterPauseState(); // Robolectric's holder gives the update thread no canvas
		map.surfaceCreated(map.getHolder());
		return activity;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fixesJoinThinnedTrackAndAreDrawn() throws Exception {
		MapsActivity activity = launchOffroad();
		OffroadMapView map = (OffroadMapView) content(activity);
		fix(activity, 48.136, 11.575, 0);
		fix(activity, 48.1379, 11.575, 0);
		fix(activity, 48.13808, 11.575, 0); // 20 m on: 2.6 pixels at 64 pixels a 500 m
		assertEquals(3, activity.mTrackLocations.size());
		// All three fixes join the track, but the 20 m step is too short for the drawing cache, so
		// only two points are drawn. The distance still counts both steps: about 211 m plus about
		// 20 m.
		assertEquals(2, map.mCacheDrawingLocations.size());
		assertEquals("\t231.0 m", text(activity, R.id.txt_track_stat_id));

		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// The paused view is stepped once and drawn by hand into a bitmap the size of the view.
		map.updatePhysics();
		map.onDraw(new Canvas(bitmap));
		// the newest drawn point is the centre, the one 211 m south 27 pixels below it
		assertEquals(Color.RED, bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2 + 6));
		assertEquals(Color.BLACK, bitmap.getPixel(map.getWidth() / 2 + 20, map.getHeight() / 2 + 6));

		fix(activity, 48.437, 11.575, 0); // a 33 km jump clears the track
		assertEquals(0, activity.mTrackLocations.size());
		// The drawing cache is cleared together with the track.
		assertEquals(0, map.mCacheDrawingLocations.size());
	}

	@Test
	public void zoomButtonsAndRuler() throws Exception {
		MapsActivity activity = launchOffroad();
		RulerIndicator ruler = (RulerIndicator) activity.findViewById(R.id.ruler_indicator);
		// The ruler text changes asynchronously, so each step is polled; the three clicks make one
		// net step in, leaving zoom level 14.
		click(activity, R.id.ibtn_zoomout);
		waitFor(() -> ruler.mRulerText.equals("200 m"));
		assertEquals("200 m", ruler.mRulerText);
		assertEquals(64, ruler.mRulerPixels, 0); // a fifth of the 320-pixel screen
		click(activity, R.id.ibtn_zoomin);
		click(activity, R.id.ibtn_zoomin);
		waitFor(() -> ruler.mRulerText.equals("1 km"));
		assertEquals("1 km", ruler.mRulerText);
		assertEquals(14, activity.mCurrentZoomLevel);
	}

	/** How the map turns when drawn; Canvas skips a turn by 0. */
	static String turn(MapsActivity activity) {
		// Returns the first recorded rotate call of the map view, or "none" when the map is drawn
		// unturned.
		for (String call : drawing(content(activity)))
			if (call.startsWith("rotate"))
				return call;
		return "none";
	}

	@Test
	public void mapModeButtonCyclesFourModes() throws Exception {
		ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
		MapsActivity activity = controller.get();
		// This reading points the phone's top east, so the rotating modes turn the map by -90.
		sense(new float[] { 0, 0, 9.81f }, new float[] { -20, 0, -40 });
		waitFor(() -> turn(activity).equals("rotate -90.0"));
		assertTrue(content(activity) instanceof RotatedMapView);
		assertEquals("rotate -90.0", turn(activity));
		// Each click moves to the next of four modes: Google rotating, Google north-up, offroad
		// rotating, offroad north-up.
		click(activity, R.id.switch_map_modes_id);
		waitFor(() -> turn(activity).equals("none"));
		assertEquals("none", turn(activity));

		click(activity, R.id.switch_map_modes_id);
		OffroadMapView offroad = (OffroadMapView) content(activity);
		// The new offroad view gets its surface by hand, as in launchOffroad.
		offroad.enterPauseState();
		offroad.surfaceCreated(offroad.getHolder());
		waitFor(() -> turn(activity).equals("rotate -90.0"));
		assertEquals("rotate -90.0", turn(activity));
		click(activity, R.id.switch_map_modes_id);
		waitFor(() -> turn(activity).equals("none"));
		assertEquals("none", turn(activity));
		controller.pause().stop().destroy();
		// The mode in use is saved, so the new launch opens in offroad.
		MapsActivity next = launch();
		assertTrue(content(next) instanceof OffroadMapView); // opens in the mode saved last

		click(next, R.id.switch_map_modes_id); // offroad north-up
		click(next, R.id.switch_map_modes_id); // and round again
		// Two more clicks wrap past the last mode, back to the rotating Google map.
		assertTrue(content(next) instanceof RotatedMapView);
		sense(new float[] { 0, 0, 9.81f }, new float[] { -20, 0, -40 });
		waitFor(() -> turn(next).equals("rotate -90.0"));
		assertEquals("rotate -90.0", turn(next));
	}

	@Test
	public void dragBrowsesGlidesAndExitReturns() throws Exception {
		MapsActivity activity = launchOffroad();
		OffroadMapView map = (OffroadMapView) content(activity);
		fix(activity, 48.137, 11.575, 0);
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// Dragging 50 pixels right moves the browse offset 50 the other way and shows the exit
		// button.
		touch(map, MotionEvent.ACTION_MOVE, 150, 100);
		assertEquals(-50.0, (double) ReflectionHelpers.getField(map, "mBrowsingMapOffsetX"), 1E-9);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ibtn_exitmapview).getVisibility());
		touch(map, MotionEvent.ACTION_UP, 150, 100);
		// After release the map keeps gliding, so the offset grows past -60 without further
		// touches.
		waitFor(() -> (double) ReflectionHelpers.getField(map, "mBrowsingMapOffsetX") < -60);
		assertTrue((double) ReflectionHelpers.getField(map, "mBrowsingMapOffsetX") < -60);
		// Exit puts the offset back to 0 and takes the button out of the layout (GONE).
		click(activity, R.id.ibtn_exitmapview);
		assertEquals(0.0, (double) ReflectionHelpers.getField(map, "mBrowsingMapOffsetX"), 0);
		assertEquals(View.GONE, activity.findViewById(R.id.ibtn_exitmapview).getVisibility());
	}
}
