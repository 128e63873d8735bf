/*
 * Each test builds its inputs with the base class's location() helper and app() context, calls the
 * code under test, and compares exact strings or numbers, so any change in formatting there must
 * be matched here. KML files are written to the base class's temporary folder and read back as
 * UTF-8 text. One test changes the JVM default time zone and restores it in a finally block, and
 * then launches MapsActivity to get a context for an OffroadMapView.
 */
package com.GarnoTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

/** GeKmlWriter and MyTracksUtils called directly, and the offroad zoom limits. */
public class TrackPartsTest extends AppTestBase {

	@Test
	public void saveKmlLogWritesTrackTargetAndWaypoints() throws Exception {
		// Two track fixes; KML puts longitude first, so (48.1, 11.5) is expected as
		// "11.5,48.1,0.0".
		Vector<Location> track = new Vector<Location>(Arrays.asList(location(48.1, 11.5), location(48.2, 11.6)));
		Waypoint wp = new Waypoint();
		wp.mLocation = location(48.15, 11.55);
		wp.mName = "camp";
		File kml = folder.newFile("log.kml");
		// The arguments are the file path, the track, the target fix and the waypoints.
		new GeKmlWriter(app()).SaveKmlLog(kml.getPath(), track, location(48.3, 11.7), new Vector<Waypoint>(Arrays.asList(wp)));
		String s = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
		assertTrue(s, s.contains("<kml xmlns=\"http://earth.google.com/kml/2.2\">"));
		// The "My target" placemark is expected ahead of the waypoint named camp.
		assertTrue(s.indexOf("<name>My target</name>") < s.indexOf("<name>camp</name>"));
		assertTrue(s.contains("<coordinates>11.7,48.3,0.0</coordinates>"));
		// Each track point is followed by a space, including the last one, inside a single
		// coordinates element.
		assertTrue(s.contains("<coordinates>11.5,48.1,0.0 11.6,48.2,0.0 </coordinates>"));
	}

	@Test
	public void unitsAndCoordinateFormats() {
		// 10 m/s times 3.6 gives 36.0 km/h; for the other units, 10 m/s is 22.37 mph and 19.44
		// knots, each shown with one decimal.
		assertEquals("36.0 km/h", MyTracksUtils.convertSpeedUnit(10, MyTracksUtils.SPEED_UNIT_KMH, app()));
		assertEquals("22.4 mph", MyTracksUtils.convertSpeedUnit(10, MyTracksUtils.SPEED_UNIT_MPH, app()));
		assertEquals("10.0 m/s", MyTracksUtils.convertSpeedUnit(10, MyTracksUtils.SPEED_UNIT_MPS, app()));
		assertEquals("19.4 kn", MyTracksUtils.convertSpeedUnit(10, MyTracksUtils.SPEED_UNIT_KNOTS, app()));
		// Unit code 9 is none of the constants, and it gives an empty string.
		assertEquals("", MyTracksUtils.convertSpeedUnit(10, 9, app()));
		// With 0 the metres come without decimals; with 1, 1500 m is shown as 1.5 km.
		assertEquals("999 m", MyTracksUtils.convertDistanceUnit(999, MyTracksUtils.DISTANCE_UNIT_METERS, 0, app()));
		assertEquals("1.5 km", MyTracksUtils.convertDistanceUnit(1500, MyTracksUtils.DISTANCE_UNIT_METERS, 1, app()));
		// In the feet unit, 100 m is 328.1 ft, and 2000 m (6561.7 ft) is shown as 1.2 mi.
		assertEquals("328.1 ft", MyTracksUtils.convertDistanceUnit(100, MyTracksUtils.DISTANCE_UNIT_FEET, 1, app()));
		assertEquals("1.2 mi", MyTracksUtils.convertDistanceUnit(2000, MyTracksUtils.DISTANCE_UNIT_FEET, 1, app()));
		assertEquals(" 48.13720°N", MyTracksUtils.convertLocationFormat(48.1372, MyTracksUtils.LOCATION_UNIT_DEGREE, false));
		// The fraction 0.1372 of a degree is 0.1372 × 60 = 8.232 minutes.
		assertEquals(" 48° 8.232′N", MyTracksUtils.convertLocationFormat(48.1372, MyTracksUtils.LOCATION_UNIT_MINUTES, false));
		// The 0.232 minutes left over are 0.232 × 60 = 13.92 seconds, shown as 13.9.
		assertEquals(" 48° 8′13.9″N", MyTracksUtils.convertLocationFormat(48.1372, MyTracksUtils.LOCATION_UNIT_SECONDS, false));
		// With true the value is a longitude, so the sign becomes W, and the degrees are padded to
		// three places.
		assertEquals("  5°30′ 0.0″W", MyTracksUtils.convertLocationFormat(-5.5, MyTracksUtils.LOCATION_UNIT_SECONDS, true));
	}

	@Test
	public void parseGeoValueReadsFormatsAndRefusesWrongInput() {
		// 12 + 30/60 + 15/3600 = 12.504167.
		assertEquals(12.504167, MyTracksUtils.parseGeoValue(true, "12°30′15″N"), 1E-6);
		// S makes the value negative, and spaces between the parts are accepted.
		assertEquals(-12.5, MyTracksUtils.parseGeoValue(true, "12° 30′ S"), 1E-9);
		assertEquals(-56.0, MyTracksUtils.parseGeoValue(false, "56°W"), 1E-9);
		// A plain signed decimal number with no degree sign is also read.
		assertEquals(-5.5, MyTracksUtils.parseGeoValue(false, "-5.5"), 1E-9);
		// a value of the shown format parses back
		assertEquals(48.1372, MyTracksUtils.parseGeoValue(true,
				MyTracksUtils.convertLocationFormat(48.1372, MyTracksUtils.LOCATION_UNIT_MINUTES, false)), 1E-6);
		// 360.0 is the result for refused input: a comma decimal, a bare hemisphere, 91 (out of
		// latitude range), E on a latitude, empty seconds, and an empty string.
		for (String wrong : new String[] { "12,5", "N", "91", "12E", "12°30′″", "" })
			assertEquals(wrong, 360.0, MyTracksUtils.parseGeoValue(true, wrong), 0);
		// 181° is out of range for a longitude.
		assertEquals(360.0, MyTracksUtils.parseGeoValue(false, "181°"), 0);
	}

	@Test
	public void decimationAndSegmentDistance() {
		ArrayList<Location> line = new ArrayList<Location>();
		// Latitudes run 0, 0.0005, 0.001, 0.0005, 0, so the middle points lie on the straight legs
		// between the ends and the tip.
		for (int i = 0; i < 5; i++)
			line.add(location(0.0005 * (2 - Math.abs(2 - i)), i * 0.001)); // a V, its tip 111 m off
		ArrayList<Location> kept = new ArrayList<Location>();
		// With a 10 m tolerance the points on the legs are dropped and the 111 m tip is kept.
		MyTracksUtils.decimate(10, line, kept);
		assertEquals(Arrays.asList(line.get(0), line.get(2), line.get(4)), kept);
		// 200 m exceeds the tip's 111 m, so only the two ends remain; kept is reused, and its
		// contents are replaced.
		MyTracksUtils.decimate(200, line, kept);
		assertEquals(Arrays.asList(line.get(0), line.get(4)), kept);
		// An empty line leaves kept as it was, still holding the two ends from the previous call.
		MyTracksUtils.decimate(10, new ArrayList<Location>(), kept);
		assertEquals(2, kept.size());

		Location a = location(0, 0), b = location(0, 0.01);
		// The point sits 0.001° of latitude, about 111 m, north of the middle of an equatorial
		// segment.
		assertEquals(111, MyTracksUtils.distance(location(0.001, 0.005), a, b), 1);
		// A point past end b measures to b itself.
		assertEquals(location(0, 0.02).distanceTo(b), MyTracksUtils.distance(location(0, 0.02), a, b), 0.01);
		// A segment whose two ends are the same point gives the plain distance to that point.
		assertEquals(location(0.001, 0).distanceTo(a), MyTracksUtils.distance(location(0.001, 0), a, a), 0.01);
		// east of a north-south segment at latitude 60, where a degree of longitude is half as long
		assertEquals(location(60.01, 0.002).distanceTo(location(60.01, 0)),
				MyTracksUtils.distance(location(60.01, 0.002), location(60, 0), location(60.02, 0)), 0.01);
		// a closed loop, its last fix later at the first one's place
		ArrayList<Location> loop = new ArrayList<Location>(Arrays.asList(location(0, 0), location(0.001, 0.001), location(0, 0.002), location(0, 0)));
		// Start and end share a place, so the baseline has zero length; each inner fix is over 100
		// m from it, so all four are kept.
		loop.get(3).setTime(loop.get(0).getTime() + 60000);
		MyTracksUtils.decimate(10, loop, kept);
		assertEquals(loop, kept);
	}

	@Test
	public void geoPointConversionAndChecks() {
		// -12.3456789 becomes -12345678 microdegrees, not -12345679, so the conversion truncates
		// toward zero.
		GeoPoint p = MyTracksUtils.getGeoPoint(location(-12.3456789, 48.123456));
		assertEquals(-12345678, p.getLatitudeE6());
		assertEquals(48123456, p.getLongitudeE6());
		assertEquals(48.123456, MyTracksUtils.getLocation(p).getLongitude(), 1E-9);
		assertTrue(MyTracksUtils.isValidGeoPoint(p));
		assertFalse(MyTracksUtils.isValidGeoPoint(new GeoPoint(90000000, 0)));
		assertTrue(MyTracksUtils.isValidLocation(location(90, 180)));
		assertFalse(MyTracksUtils.isValidLocation(location(0, 181)));
		assertFalse(MyTracksUtils.isValidLocation(null));
		// copyBetween returns the text between the first marker and the closing one; with no
		// closing marker it returns "".
		assertEquals("x", MyTracksUtils.copyBetween("a[x]b", "[", "]"));
		assertEquals("", MyTracksUtils.copyBetween("a[x", "[", "]"));
	}

	@Test
	public void placemarkTimeInUtcFinestZoomAndEmptyCopy() throws Exception {
		// Under GMT+05:00, local formatting would print 05:00, so the expected Z time at epoch 0
		// shows the placemark time is written in UTC.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
			Location mark = location(48.1, 11.5);
			mark.setTime(0);
			File kml = folder.newFile("mark.kml");
			// An empty track and no waypoints, so only the target placemark carries the time.
			new GeKmlWriter(app()).SaveKmlLog(kml.getPath(), new Vector<Location>(), mark, new Vector<Waypoint>());
			assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<when>1970-01-01T00:00:00Z</when>"));
		} finally {
			TimeZone.setDefault(zone);
		}

		MapsActivity activity = launch();
		OffroadMapView offroad = new OffroadMapView(activity);
		// Zooming out once and in twice from 21 ends at 21, so zooming in stops there.
		offroad.setZoomLevel(21);
		offroad.zoomOutMap();
		offroad.zoomInMap();
		offroad.zoomInMap();
		assertEquals(21, offroad.getZoomLevel());

		// Nothing lies between "[" and the first "]", so the result is empty even though a later
		// "]" follows.
		assertEquals("", MyTracksUtils.copyBetween("a[]b]", "[", "]"));
	}
}
