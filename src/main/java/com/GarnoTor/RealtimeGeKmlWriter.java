/*
 * Records a live track into two private app files and later turns them into a KML document. Route
 * points go to one file as text triples of longitude, latitude and altitude, each followed by a
 * space; marks go to the other as binary records. SetContext must be called first, because every
 * file call goes through the stored context. StartKmlLog opens both files for appending, the save
 * methods write only while their stream is open, StopKmlLog flushes and closes them, and
 * ResetKmlLog also deletes them. SaveKmlLog reads both files back and writes the marks as
 * placemarks in a folder and the route as one LineString, either to a given path or to app
 * storage.
 */
package com.GarnoTor;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class RealtimeGeKmlWriter {
	
	
	private static String TAG = "RealtimeGeKmlWriter";
	
	
	/**
	 * These streams are null until StartKmlLog and again after StopKmlLog, and the write methods
	 * check them, so points passed in while logging is stopped are dropped without an error.
	 */
	private  FileOutputStream route_tmp_fileos=null;
	private  DataOutputStream route_tmp_objectOut=null;
	private  FileOutputStream mark_tmp_fileos=null;
	private  DataOutputStream mark_tmp_objectOut=null;
	private  Context parent_context = null;
	
	//parent_context has to be set by the owner before logging
	void SetContext(Context parent_context)
	{
		this.parent_context = parent_context;
	}

//	Call this to start realtime KML logging to phone's memory
	void StartKmlLog()
	{
		     // Opening in append mode means repeated start and stop cycles keep adding to the same
		     // files until ResetKmlLog deletes them. An IOException is only printed; if the marks
		     // file fails to open, the route stream stays open and the mark stream stays null, so
		     // only route points are then recorded.
		     try{
		    	 route_tmp_fileos = 
		    	  parent_context.openFileOutput("gps2ge_route.tmp",Context.MODE_APPEND);
				 route_tmp_objectOut = new DataOutputStream(route_tmp_fileos);
				 
				 mark_tmp_fileos = 
					    	  parent_context.openFileOutput("gps2ge_marks.tmp",Context.MODE_APPEND);
				 mark_tmp_objectOut = new DataOutputStream(mark_tmp_fileos);
				 
		      } catch(IOException e) { e.printStackTrace(); }
	}
	//	This is to store real time tracks to KML
	void SaveRawLocationMark (double latitude,double longitude,double altitude,long when ,String name ) throws IOException
	{
			 if(mark_tmp_objectOut != null){
				 // Record layout: longitude, latitude and altitude as 8-byte doubles, the time as
				 // an 8-byte long, an int byte count, then the name bytes. SaveKmlLog reads the
				 // fields in this same order, so both must change together. A one-byte name gives
				 // 8+8+8+8+4+1 = 37 bytes.
				 mark_tmp_objectOut.writeDouble(longitude);
				 mark_tmp_objectOut.writeDouble(latitude);
				 mark_tmp_objectOut.writeDouble(altitude);
				 mark_tmp_objectOut.writeLong(when);
				 // The stored length is a byte count, not a character count, so the reader knows
				 // exactly how many bytes belong to the name.
				 int len = name.getBytes().length;
				 mark_tmp_objectOut.writeInt(len);
				 mark_tmp_objectOut.write(name.getBytes(),0,len);
			 }
	}
	
	void saveLocationMark(Location loc, String name) {
		 try{
			 SaveRawLocationMark(loc.getLatitude(),loc.getLongitude(), loc.getAltitude(), loc.getTime(), name);
		 }catch(IOException e) {
				e.printStackTrace();
		 }
	}
	
	void SavePathPoint(String pointStr) throws IOException
	{
		// append the point to the route file
		 if(route_tmp_objectOut != null){
			 // No line break is ever written, so the whole route file is one line of
			 // space-separated triples, which SaveKmlLog reads back with a single readLine.
			 route_tmp_objectOut.writeBytes(pointStr);
		 }
		 
	}
	
	void savePathPoint(Location loc) {
		
		// Longitude comes first, as KML coordinates require. Replacing ',' with '.' undoes locales
		// that use a decimal comma, which would otherwise clash with the commas between values.
		// The trailing space separates this triple from the next one.
		String locationMarkPointStr = 
				//longitude,latitude,altitude
				 new StringBuilder().
				 append(Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES).replace(',', '.')).append(",").
				 append(Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES).replace(',', '.')).append(",").
				 append((new Double(loc.getAltitude())).toString()).
				 append(" ").toString();
		 try{
			 SavePathPoint(locationMarkPointStr);
		 }catch(IOException e) {
				e.printStackTrace();
		}
	}

//	call this to stop real time logging
	void StopKmlLog()
	{
		try{
			// Each pair is closed only if it is open and is then set to null, so later saves are
			// ignored and a second call does nothing.
			if(route_tmp_objectOut != null)
			{
				route_tmp_objectOut.flush();
				route_tmp_objectOut.close();
				route_tmp_fileos.flush();
				route_tmp_fileos.close();
				route_tmp_fileos = null;
				route_tmp_objectOut = null;
			}
		
			if(mark_tmp_objectOut != null)
			{
				mark_tmp_objectOut.flush();
				mark_tmp_objectOut.close();
				mark_tmp_fileos.flush();
				mark_tmp_fileos.close();
				mark_tmp_fileos = null;
				mark_tmp_objectOut = null;
			}
		}catch(IOException e) { e.printStackTrace(); }
	}
//	call this to remove previous tracks and start new real time logs 
	void ResetKmlLog()
	{
		// The files are closed before deleteFile removes them. Logging is not restarted here;
		// StartKmlLog has to be called again.
		StopKmlLog();
		//remove old tmp files
		parent_context.deleteFile("gps2ge_route.tmp");
		parent_context.deleteFile("gps2ge_marks.tmp");
	}
//	Save tracks to KML in to phone's storage
	void saveKmlLog(String savePath) {
		 
		 
		 try{
				// With app_internal false, savePath is treated as a file system path rather than a
				// name in app storage.
				SaveKmlLog(savePath, true, false);
			 }catch(IOException e) {
					e.printStackTrace();
			}
		
	}

	void saveInternalKmlLog(String fileName) {
		 
		 
		 try{
				SaveKmlLog(fileName, true, true);
			 }catch(IOException e) {
					e.printStackTrace();
			}
		
	}
	void removeInternalKmlLog(String fileName) {
		 
		 
		 parent_context.deleteFile(fileName);
	}
	
	//	Save tracks to KML, either to the given path or to application storage
	void SaveKmlLog (String fileName, boolean use_altitude, boolean app_internal ) throws IOException
	{
	 // If either temp file has never been created, for example before the first StartKmlLog,
	 // openFileInput throws before any output is opened, and the wrappers above only print the
	 // exception.
	 FileInputStream fi_route=parent_context.openFileInput("gps2ge_route.tmp");
	 FileInputStream fi_mark=parent_context.openFileInput("gps2ge_marks.tmp");
	 
	 DataInputStream object_input_route= new DataInputStream(fi_route);
	 DataInputStream object_input_mark= new DataInputStream(fi_mark);
	 
	 
	
	 // The document name is the export time in local time, formatted as
	 // year_month_day_hour_minute_second with underscores.
	 SimpleDateFormat dateFormat = new 
	 SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	 String currentDateTimeString = dateFormat.format(new Date());

	 FileOutputStream fileos;
		if (app_internal)
		{
			   fileos = 
	 		parent_context.openFileOutput(fileName,Context.MODE_PRIVATE);
		}
		else
	 	{
			// createNewFile does nothing when the file already exists; FileOutputStream then
			// truncates it, so an earlier export at the same path is overwritten.
			File newxmlfile = new File(fileName);
	 		newxmlfile.createNewFile();
 		
	 		fileos = new FileOutputStream(newxmlfile);
	 	}
		
		  XmlSerializer  serializer = Xml.newSerializer();
		 serializer.setOutput(fileos, "UTF-8");
		 serializer.startDocument(null, Boolean.valueOf(true));
		 serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		 serializer.startTag(null, "kml");
			  serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");
			   serializer.startTag(null, "Document");
			   
			    serializer.startTag(null, "name");
			    serializer.text(currentDateTimeString);
			     serializer.endTag(null, "name");
				
				// identifier of style to be used
				String icon_id="msn_ylw-pushpin0";
				serializer.startTag(null, "Style");
				serializer.attribute(null, "id", icon_id);	
					serializer.startTag(null, "IconStyle");
					    serializer.startTag(null, "Icon");
					    	serializer.startTag(null, "href");
					     		serializer.text("http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png");
					      	serializer.endTag(null, "href");  
					      serializer.endTag(null, "Icon");	
					      serializer.startTag(null, "hotSpot");
						  	serializer.attribute(null, "x", "32");
							serializer.attribute(null, "y", "1");
							serializer.attribute(null, "xunits","pixels");
							serializer.attribute(null, "yunits","pixels");
					      serializer.endTag(null, "hotSpot");	
					    serializer.endTag(null, "IconStyle");		    	
				serializer.endTag(null, "Style");
				
				// This stream was just constructed, so the marks folder is always written, even
				// when it is empty. The route placemark, by contrast, appears only when the route
				// file holds bytes.
				if(object_input_mark != null)
				{   
					//save marks as placemarks with style icon_id
						
					serializer.startTag(null, "Folder");
					
					serializer.startTag(null, "name");
					serializer.text(parent_context.getString(R.string.my_marks));
					serializer.endTag(null, "name");
					
					 // available() serves as the end-of-data test. Each pass consumes exactly one
					 // record in the order SaveRawLocationMark wrote it.
					 while (object_input_mark.available()>0) {
						 
						 double mark_lon= object_input_mark.readDouble();
						 double mark_lat= object_input_mark.readDouble();
						 double mark_alt= object_input_mark.readDouble();
						 // When use_altitude is false, the altitude is written as 0 in the
						 // coordinates and the LookAt altitude element is left out.
						 if (!use_altitude)
							 mark_alt=0.0;
						 long mark_time= object_input_mark.readLong();
						 int name_len= object_input_mark.readInt();
						 byte[] name_buffer=new byte[name_len];
						 object_input_mark.read(name_buffer,0,name_len);
						 // The name bytes are decoded as UTF-8.
						 String name=new String(name_buffer, "UTF8");
						 //format TimeStamp as yyyy-MM-ddTHH:mm:ssZ (UTC)
						 SimpleDateFormat dateFormat1 = new 
						 SimpleDateFormat("yyyy-MM-dd");
						 // Both formatters use UTC, and joining them with 'T' and a trailing 'Z'
						 // gives the ISO 8601 UTC form that KML's when element expects.
						 dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
						 
						 String mark_time_str = dateFormat1.format(new Date(mark_time));
						 mark_time_str+="T";
						 SimpleDateFormat dateFormat2 = new 
						 SimpleDateFormat("HH:mm:ss");
						 dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
						 mark_time_str+= dateFormat2.format(new Date(mark_time));
						 mark_time_str+="Z";
						 
						 String pointStr = 
							//longitude,latitude,altitude
							 new StringBuilder().
							 append(Location.convert(mark_lon, Location.FORMAT_DEGREES).replace(',', '.')).append(",").
							 append(Location.convert(mark_lat, Location.FORMAT_DEGREES).replace(',', '.')).append(",").
							 append((new Double(mark_alt)).toString()).toString();
						
							serializer.startTag(null, "Placemark");
								 serializer.startTag(null, "name");
								 	serializer.text(name);
								serializer.endTag(null, "name");
								// LookAt sets the viewpoint over the mark, with a range of 200,
								// which KML reads as meters from the point.
								serializer.startTag(null, "LookAt");
									serializer.startTag(null, "TimeStamp");
									  serializer.startTag(null, "when");
									    serializer.text(mark_time_str);
								 	  serializer.endTag(null, "when");
								 	serializer.endTag(null, "TimeStamp");
									serializer.startTag(null, "longitude");
									  serializer.text(Location.convert(mark_lon, Location.FORMAT_DEGREES).replace(',', '.'));
									serializer.endTag(null, "longitude");
									serializer.startTag(null, "latitude");
									  serializer.text(Location.convert(mark_lat, Location.FORMAT_DEGREES).replace(',', '.'));
									serializer.endTag(null, "latitude");	
								if (use_altitude)
								{	
								    serializer.startTag(null, "altitude");
									  serializer.text( (new Double(mark_alt)).toString());
									serializer.endTag(null, "altitude");	
								}
								    serializer.startTag(null, "range");
									  serializer.text("200");
									serializer.endTag(null, "range");	
								serializer.endTag(null, "LookAt");
								serializer.startTag(null, "styleUrl");
							 	   // This points to the Style defined above by its id with a '#'
							 	   // prefix; renaming icon_id requires changing this text too.
							 	   serializer.text("#msn_ylw-pushpin0");
							   serializer.endTag(null, "styleUrl");
								serializer.startTag(null, "Point");
									    serializer.startTag(null, "coordinates");
								    	serializer.text(pointStr);
								     serializer.endTag(null, "coordinates");
								 serializer.endTag(null, "Point");
							   serializer.endTag(null, "Placemark");	
    
		    					    
						 }
					 serializer.endTag(null, "Folder");
				}
			
//				save path as LineString
			if(object_input_route != null && object_input_route.available()>0)
			{   
				serializer.startTag(null, "Placemark");
				serializer.startTag(null, "name");
				serializer.text(parent_context.getString(R.string.my_path));
				serializer.endTag(null, "name");
			    serializer.startTag(null, "Style");
				  serializer.startTag(null, "LineStyle");
				  serializer.startTag(null, "color");
				  	// KML colors are ordered alpha, blue, green, red, so this value is opaque red.
				  	serializer.text("ff0000ff");
				 serializer.endTag(null, "color");
				serializer.startTag(null, "width");
					serializer.text("2");
				serializer.endTag(null, "width");
			    serializer.endTag(null, "LineStyle");
				serializer.endTag(null, "Style");
				serializer.startTag(null, "LineString");
				serializer.startTag(null, "coordinates");
				// One readLine returns every route point, because savePathPoint never writes a
				// line break. The space-separated triples are already in the form a coordinates
				// element expects.
				serializer.text(object_input_route.readLine());
			    serializer.endTag(null, "coordinates");
				serializer.endTag(null, "LineString");
				serializer.endTag(null, "Placemark");
				
					
			}
					 
			 
			 
			serializer.endTag(null, "Document");
		serializer.endTag(null, "kml");
		serializer.endDocument();
		serializer.flush();
		fileos.flush();
		fileos.close();
		object_input_route.close(); 
		object_input_mark.close(); 


	}
	
	
	
}
