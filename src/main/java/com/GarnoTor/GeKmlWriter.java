/*
 * Writes a KML document to a file through an XmlSerializer. SaveKmlLog writes the header and a
 * shared pushpin style, then calls savePlaceMark for the optional target and for each waypoint. It
 * ends with one path placemark whose coordinates come from readTrackString. Each point placemark
 * refers to the style by its id, so the id written in SaveKmlLog and the styleUrl in savePlaceMark
 * must stay equal.
 */
package com.GarnoTor;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class GeKmlWriter {
	private static String TAG = "GeKmlWriter";
	/**
	 * Must be non-null before SaveKmlLog runs, since the path placemark's name is always read from
	 * its string resources.
	 */
	private Context mContext = null;// caller context
	
	protected GeKmlWriter(Context context) {
		mContext = context;
	}
	
	/**
	 * Writes one Placemark at the serializer's current position, so it must be called between the
	 * Document start and end tags. The location's position is written twice: as LookAt longitude,
	 * latitude and altitude for the camera, and as the Point's coordinates tuple.
	 */
	void savePlaceMark(XmlSerializer serializer,Location loc,String name) throws IOException {
		double mark_lon = loc.getLongitude();
		double mark_lat = loc.getLatitude();
		double mark_alt = loc.getAltitude();
		long mark_time = loc.getTime();

		// The timestamp is date and time joined by "T" with a trailing "Z", shaped
		// yyyy-MM-ddTHH:mm:ssZ; both parts are in UTC, as the "Z" says.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// For a location time of 0 ms this builds 1970-01-01T00:00:00Z; both formatters use UTC so
		// the date and time halves agree.
		String mark_time_str = dateFormat.format(new Date(mark_time));
		mark_time_str += "T";
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mark_time_str += timeFormat.format(new Date(mark_time));
		mark_time_str += "Z";

		// KML coordinates are "lon,lat,alt"; FORMAT_DEGREES gives decimal degrees, and
		// commas from locales with a comma decimal separator become dots so they don't split the
		// tuple.
		String pointStr = Location.convert(mark_lon, Location.FORMAT_DEGREES).replace(',', '.');
		pointStr += ",";
		pointStr += Location.convert(mark_lat, Location.FORMAT_DEGREES).replace(',', '.');
		pointStr += ",";
		// Double.toString always uses a dot, so altitude needs no replace; 12.5 m gives "12.5",
		// and a fix without altitude gives "0.0".
		pointStr += new Double(mark_alt).toString();

		serializer.startTag(null, "Placemark");
		{
			serializer.startTag(null, "name");
			serializer.text(name);
			serializer.endTag(null, "name");
			serializer.startTag(null, "LookAt");
			{
				serializer.startTag(null, "TimeStamp");
				{
					serializer.startTag(null,"when");
					serializer.text(mark_time_str);
					serializer.endTag(null, "when");
				}
				serializer.endTag(null, "TimeStamp");

				serializer.startTag(null, "longitude");
				serializer.text(Location.convert(mark_lon, Location.FORMAT_DEGREES)
						.replace(',', '.'));
				serializer.endTag(null, "longitude");

				serializer.startTag(null, "latitude");
				serializer.text(Location.convert(mark_lat, Location.FORMAT_DEGREES).replace(',', '.'));
				serializer.endTag(null, "latitude");

				serializer.startTag(null, "altitude");
				serializer.text(new Double(mark_alt).toString());
				serializer.endTag(null, "altitude");

				// In KML, range is the camera's distance in meters from the LookAt point, fixed
				// here at 200.
				serializer.startTag(null, "range");
				serializer.text("200");
				serializer.endTag(null, "range");
			}
			serializer.endTag(null, "LookAt");
			// The leading # makes this a reference to the Style with this id inside the same
			// document.
			serializer.startTag(null, "styleUrl");
			serializer.text("#msn_ylw-pushpin0");
			serializer.endTag(null, "styleUrl");
			serializer.startTag(null, "Point");
			{
				serializer.startTag(null, "coordinates");
				serializer.text(pointStr);
				serializer.endTag(null, "coordinates");
			}
			serializer.endTag(null, "Point");
		}
		serializer.endTag(null, "Placemark");
	}
	/**
	 * Joins the locations in vector order as lon,lat,alt tuples, each followed by a space, the
	 * form a LineString coordinates element takes. Two points give "a,b,c d,e,f " with a trailing
	 * space, and an empty vector gives an empty string.
	 */
	String readTrackString(Vector<Location> trackLocations) {
		String sTrackStringLine = "";
		int nSize = trackLocations.size();
		for (int i = 0; i < nSize; i++) {
			Location loc = trackLocations.get(i);
			double mark_lon = loc.getLongitude();
			double mark_lat = loc.getLatitude();
			double mark_alt = loc.getAltitude();

			String pointStr = Location.convert(mark_lon, Location.FORMAT_DEGREES).replace(',', '.');
			pointStr += ",";
			pointStr += Location.convert(mark_lat, Location.FORMAT_DEGREES).replace(',', '.');
			pointStr += ",";
			pointStr += new Double(mark_alt).toString();
			pointStr += " ";

			sTrackStringLine += pointStr;
		}
		return sTrackStringLine;
	}

	

	/**
	 * Writes the whole KML file at savePath in one pass. Inside Document the order is name, shared
	 * Style, optional target, one placemark per waypoint in vector order, then the path. An
	 * IOException is printed and swallowed, so the caller gets no sign that the file is
	 * incomplete.
	 */
	void SaveKmlLog(String savePath, Vector<Location> trackLocations,
			Location target, Vector<Waypoint> waypoints) {
		String sTrackStringLine = readTrackString(trackLocations);
		if (sTrackStringLine != null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// The document name is the export's wall-clock time in the device's default zone,
				// with underscores between year, month, day, hour, minute and second.
				String currentDateTimeString = dateFormat.format(new Date());
				File newxmlfile = new File(savePath);
				// createNewFile leaves an existing file in place, and the FileOutputStream then
				// truncates it, so a re-export replaces the old contents.
				newxmlfile.createNewFile();
				FileOutputStream fileos = new FileOutputStream(newxmlfile);
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(fileos, "UTF-8");
				serializer.startDocument(null, Boolean.valueOf(true));
				serializer.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						true);
				serializer.startTag(null, "kml");
				// <kml xmlns="http://earth.google.com/kml/2.2">
				serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
				serializer.startTag(null, "Document");
				serializer.startTag(null, "name");
				serializer.text(currentDateTimeString);
				serializer.endTag(null, "name");
				// <Style id="msn_ylw-pushpin0">
				serializer.startTag(null, "Style");
				{
					serializer.attribute(null, "id", "msn_ylw-pushpin0");
					// <IconStyle>
					serializer.startTag(null, "IconStyle");
					{
						// <Icon>
						serializer.startTag(null, "Icon");
						{
							serializer.startTag(null, "href");
							serializer.text("http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png");
							serializer.endTag(null, "href");
						}
						serializer.endTag(null, "Icon");
						// <hotSpot x="32" y="1" xunits="pixels" yunits="pixels"/>
						serializer.startTag(null, "hotSpot");
						{
							serializer.attribute(null, "x", "32");
							serializer.attribute(null, "y", "1");
							serializer.attribute(null, "xunits", "pixels");
							serializer.attribute(null, "yunits", "pixels");
						}
						serializer.endTag(null, "hotSpot");
					}
					serializer.endTag(null, "IconStyle");
				}
				serializer.endTag(null, "Style");

				// The target is optional, and when present it always comes before the waypoints.
				if (target != null) {
					savePlaceMark(serializer, target, mContext.getString(R.string.my_target));

				}
				
				// An empty waypoint vector writes no waypoint placemarks.
				Iterator<Waypoint> it = waypoints.iterator();
				while(it.hasNext()) {
					Waypoint wp = it.next();
					savePlaceMark(serializer, wp.mLocation,wp.mName);
				}
				

				// The path carries its own inline line style instead of the shared pushpin style;
				// its coordinates element is empty when there is no track.
				serializer.startTag(null, "Placemark");
				{
					serializer.startTag(null, "name");
					serializer.text(mContext.getString(R.string.my_path));
					serializer.endTag(null, "name");
					serializer.startTag(null, "Style");
					{
						serializer.startTag(null, "LineStyle");
						{
							serializer.startTag(null, "color");
							serializer.text("ff0000ff");
							serializer.endTag(null, "color");
							serializer.startTag(null, "width");
							serializer.text("2");
							serializer.endTag(null, "width");
						}
						serializer.endTag(null, "LineStyle");
					}
					serializer.endTag(null, "Style");
					serializer.startTag(null, "LineString");
					{
						serializer.startTag(null, "coordinates");
						serializer.text(sTrackStringLine);
						serializer.endTag(null, "coordinates");
					}
					serializer.endTag(null, "LineString");
				}
				serializer.endTag(null, "Placemark");

				serializer.endTag(null, "Document");
				serializer.endTag(null, "kml");
				// endDocument closes any tags still open, and the output is flushed before the
				// file stream is closed.
				serializer.endDocument();
				serializer.flush();
				fileos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
