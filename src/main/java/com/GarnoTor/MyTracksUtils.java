package com.GarnoTor;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Stack;

//general utils
public class MyTracksUtils {

	 public static final double KMH_TO_MPH = 0.6213711931818182;

	  public static final double KMH_TO_KNOT = 0.5399568034557235;
	  
	  public static final double MPS_TO_KMH = 3.6;
	  
	  public static final double M_TO_FT=3.2808399;
	  
	  public static final double KM_TO_MI= 0.621371192;
	  	  
	  /** Meters per mile */
	  public static final double MI_TO_M = 1609.344;

	  public static final double MI_TO_FEET = 5280.0;
	  
	  /** Radians per degree */
	  public static final double TO_RADIANS = Math.PI / 180.0;
	  
	  public static final int LOCATION_UNIT_DEGREE=1;
	  public static final int LOCATION_UNIT_MINUTES=2;
	  public static final int LOCATION_UNIT_SECONDS=3;
	  
	  public static final int SPEED_UNIT_KMH=1;
	  public static final int SPEED_UNIT_MPH=2;
	  public static final int SPEED_UNIT_MPS=3;
	  public static final int SPEED_UNIT_KNOTS=4;
	  
	  public static final int DISTANCE_UNIT_METERS=1;
	  public static final int DISTANCE_UNIT_FEET=2;
	  
	  private static String TAG="MyTracksUtils";


  /**
   * speed is in meters per second. km/h, knots and mph all multiply by 3.6, and the order of the
   * factors does not matter: 10 m/s gives 36.0 km/h, 19.4 knots or 22.4 mph. An unknown unit gives
   * an empty string.
   */
  public static String convertSpeedUnit( double speed,int units,Context context )
  {

  	String value="";
  	NumberFormat nf = NumberFormat.getInstance();
  	nf.setMaximumFractionDigits(1);
  	nf.setMinimumFractionDigits(1);
  	
  	switch (units) {
  	case SPEED_UNIT_KMH:
  		value=nf.format(speed*MPS_TO_KMH)+" "+context.getString(R.string.kmh_unit);
  		break;
  	case SPEED_UNIT_KNOTS:
  		speed*=KMH_TO_KNOT;
  		value=nf.format(speed*MPS_TO_KMH)+" "+context.getString(R.string.knot_unit);
  		break;
  	case SPEED_UNIT_MPH:
  		speed*=KMH_TO_MPH;
  		value=nf.format(speed*MPS_TO_KMH)+" "+context.getString(R.string.mph_unit);
  		break;
  	case SPEED_UNIT_MPS:
  		value=nf.format(speed)+" "+context.getString(R.string.mps_unit);
  		break;
  	}
  	
  	// Locales with a decimal comma are shown with a dot.
  	value=value.replace(',', '.');
  	
  	return value;
  }
  
  /**
   * distance is in meters. Metric output switches to km at 1000 m, and feet switch to miles at
   * 5280 ft. With precision 1, 2000 m gives 2.0 km, or 6561.7 ft / 5280 = 1.2 mi. An unknown unit
   * gives an empty string.
   */
  public static String convertDistanceUnit( double distance,int units,int precision, Context context )
  {

  	String value="";
  	NumberFormat nf = NumberFormat.getInstance();
  	nf.setMaximumFractionDigits(precision);
  	nf.setMinimumFractionDigits(precision);
  	
  	switch (units) {
  	case DISTANCE_UNIT_METERS:
  		if (distance<1000)
  			value=nf.format(distance)+" "+context.getString(R.string.m_unit);
  		else
  		{
  			distance/=1000.0;
  			value=nf.format(distance)+" "+context.getString(R.string.km_unit);
  		}
  		break;
  		
  	case DISTANCE_UNIT_FEET:
  		distance*=M_TO_FT;//feet
  	  	if (distance>=MI_TO_FEET)
  		{
  	  		distance/=MI_TO_FEET;//miles
  			value=nf.format(distance)+" "+context.getString(R.string.mile_unit);
  		}
  		else
  			value=nf.format(distance)+" "+context.getString(R.string.feet_unit);
  		break;
  	}
  	
  	return value;
  }  
  
  /**
	 * Finds the distance of a point from a line segment connecting two other
	 * points. The projection is computed on the latitude/longitude values,
	 * so the result is only accurate for short distances.
	 * 
	 * @param pointToCheck the point to check
	 * @param A start of the segment
	 * @param B end of the segment
	 * @return the distance in meters
	 */
	public static double distance(Location pointToCheck , Location A , Location B) {
		// A one-point segment has no direction and c2 below would be zero, so the plain
		// point-to-point distance is returned instead. Ends at the same place count as one point,
		// whatever else they hold.
		if ( A.getLatitude() == B.getLatitude() && A.getLongitude() == B.getLongitude() ) {
			return B.distanceTo(pointToCheck);
		}
		// Latitude serves as x and longitude as y. The projection fraction treats these angles as
		// flat coordinates.
		double px= pointToCheck.getLatitude()*TO_RADIANS;
		double py= pointToCheck.getLongitude()*TO_RADIANS;
		double Ax= A.getLatitude()*TO_RADIANS;
		double Ay= A.getLongitude()*TO_RADIANS;
		double Bx= B.getLatitude()*TO_RADIANS;
		double By= B.getLongitude()*TO_RADIANS;
		
		double dx=Bx-Ax;//B - A;
		double dy=By-Ay;
		double c1 = dx*(px - Ax) + dy*(py - Ay);
	    double c2 = dx*dx + dy*dy;
	    // position of the projection along the segment (0 = A, 1 = B)
	    double b = c1 / c2;

	    // A fraction outside [0,1] puts the projection beyond an end, so that end is the nearest
	    // point of the segment.
	    if ( b <= 0 ) {
	      return pointToCheck.distanceTo(A);
	    }
	 
	    if ( b >= 1 ) {
	      return pointToCheck.distanceTo(B);
	    }
	 
		// pA is the point's projection at fraction b along the segment, where it lies, so that a
		// degree of longitude has its length at that latitude. The point's distance to it is the
		// gap from the point to the segment.
		Location pA=new Location("");
		pA.setLatitude(A.getLatitude() + (B.getLatitude() - A.getLatitude())*b);
		pA.setLongitude(A.getLongitude() + (B.getLongitude() - A.getLongitude())*b);
		
		return pointToCheck.distanceTo(pA);
	    
	}

	/**
	 * Uses the Ramer-Douglas-Peucker algorithm to decimate a list of points.
	 * 
	 * @param tolerance the tolerance, in meters
	 */
	public static void decimate( double tolerance, ArrayList<Location> fromPoints, ArrayList<Location> toPoints ) {
		// Points with a nonzero distArray entry are kept. The two ends get 1, and each split point
		// gets its distance. toPoints follows fromPoints' order, whatever order the stack visits
		// segments in.
		int n1 = fromPoints.size();

		// An empty input returns before toPoints is cleared, so toPoints keeps whatever it already
		// held.
		if ( n1 < 1 ) {
			return;
		}

		int[] idxArray;
		double[] distArray = new double[n1];
		Stack<int[]> stk = new Stack<int[]>();

		int idxFrom = 0;
		int idxTo = n1 - 1;
		int indexFarPoint = 0;

		/*
		 * The first and the last point are added to the marker list, meaning that they will be
		 * a part of the decimated array:
		 */
		distArray[idxFrom] = 1;
		distArray[idxTo] = 1;

		// With one point, idxFrom and idxTo are both 0 and that point is kept. With two points,
		// both are kept without any check.
		if ( n1 > 2 ) {
			/*
			 * To check if there are points between idxFrom and idxTo
			 * we put this pair as the first element of the stack:
			 */
			stk.push(new int[] { idxFrom, idxTo });

			// The stack replaces recursion. Each entry is a pair of indexes whose inner points
			// still need checking.
			while ( stk.size() > 0 ) {
				/*
				 * Get the beginning and the end
				 * of the currently observed line:
				 */
				idxArray = stk.pop();
				idxFrom = idxArray[0];
				idxTo = idxArray[1];
				double maxDist = 0;
				/*
				 * Find a point with a maximum distance
				 * from the current line:
				 */
				for ( int i = idxFrom + 1; i < idxTo; i++ ) {
					double dist = distance(fromPoints.get(i), fromPoints.get(idxFrom), fromPoints.get(idxTo));
					if ( dist > maxDist ) {
						indexFarPoint = i;
						maxDist = dist;
					}
				}
				// indexFarPoint is read only when maxDist exceeds tolerance. For a non-negative
				// tolerance, that means the loop above set it in this pass and the stored mark is
				// positive, so it cannot read as dropped.
				if ( maxDist > tolerance ) {
					//There is a point which will be included to decimated position:
					distArray[indexFarPoint] = maxDist;
					// The current line is now divided in two parts and
					// both will be investigated:
					// these two line parts are added to the stack:
					stk.push(new int[] { idxFrom, indexFarPoint });
					stk.push(new int[] { indexFarPoint, idxTo });
				}
			}
		}

		int i = 0;
		toPoints.clear();
		for ( Location point : fromPoints ) {
			if ( distArray[i] != 0 ) {
				toPoints.add(point);
			}
			i++;
		}
	}

	/**
	 * Checks if the given GeoPoint is valid, that is the latitudeE6 is inside
	 * the (-90,90) bounds, and the longitudeE6 is inside the [-180,180]
	 * 
	 * @param geoPoint the GeoPoint to check
	 * @return true if the point is valid, false otherwise
	 */
	public static boolean isValidGeoPoint(GeoPoint geoPoint) {
		// Poles are rejected here by the strict comparison, while isValidLocation accepts exactly
		// ±90.
		return Math.abs(geoPoint.getLatitudeE6()) < 90E6
				&& Math.abs(geoPoint.getLongitudeE6()) <= 180E6;
	}

	/**
	 * Checks if the given Location is valid, that is the latitude is inside
	 * the [-90,90] bounds, and the longitude is inside the [-180,180]
	 * 
	 * @param location the Location to check
	 * @return true if the point is valid, false otherwise
	 */
	public static boolean isValidLocation(Location location) {

		return location != null && Math.abs(location.getLatitude()) <= 90
				&& Math.abs(location.getLongitude()) <= 180;
	}
	
	/**
	 * Converts a GeoPoint object to a Location object.
	 * 
	 * @param geoPoint the GeoPoint object to convert
	 * @return a corresponding Location object
	 */
	public static Location getLocation(GeoPoint geoPoint) {
		Location location = new Location("");
		location.setLatitude(geoPoint.getLatitudeE6() / 1E6);
		location.setLongitude(geoPoint.getLongitudeE6() / 1E6);
		return location;
	}

	/**
	 * Converts a Location object to a GeoPoint object.
	 * 
	 * @param location the Location object to convert
	 * @return a corresponding GeoPoint object
	 */
	public static GeoPoint getGeoPoint(Location location) {
		// The int cast truncates toward zero: 12.3456789 becomes 12345678 and -12.3456789 becomes
		// -12345678.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	
	
	//just static utils methods
	protected MyTracksUtils(){}
	
	
	   /**
	   * Parses geolocation data like  "56°W", into a double value -56.0
	   *
	   * @param isLatitude true if the value is a latitude one
	   * @param strValue the geolocation data
	   * @return parsed value, or  360.0 if incorrect value
	 * @throws NumberFormatException if a numeric part can't be parsed
	   */
	  public static double parseGeoValue( boolean isLatitude,String strValue ){
		  boolean bNegative=false;
		  strValue=strValue.replace(" ","");
		  char[] val=strValue.toCharArray();
		  
		  // Only digits, signs, the degree, minute and second symbols, the dot, and the hemisphere
		  // letters of the given axis are accepted. Anything else, including a comma, returns
		  // 360.0, which lies outside both valid ranges.
		  for(int i=0;i<val.length;++i) {
			  if ((val[i]<='9'&&val[i]>='0')||val[i]=='+'||val[i]=='-'||val[i]=='°'||val[i]=='′'||val[i]=='″'||val[i]=='.'||
					  (!isLatitude&&(val[i]=='w'||val[i]=='e'||val[i]=='W'||val[i]=='E'))||
					  (isLatitude&&(val[i]=='s'||val[i]=='n'||val[i]=='S'||val[i]=='N')))
			  {
				  // Any minus sign, W (longitude) or S (latitude) anywhere makes the result
				  // negative. A second one does not flip it back.
				  if (bNegative==false&&(val[i]=='-'||
						  (!isLatitude&&(val[i]=='w'||val[i]=='W'))||
						   (isLatitude&&(val[i]=='s'||val[i]=='S'))))
						  bNegative=true;
			  }
			  else
			  {
				  //signal an error
				  return 360.0; 
			  }
		  }
		  
		  // After validation the sign and letters are removed, so an 'e' can no longer reach
		  // Double as an exponent.
		  strValue=strValue.replace("+","");
		  strValue=strValue.replace("-","");
		  strValue=strValue.replace("w","");
		  strValue=strValue.replace("W","");
		  strValue=strValue.replace("s","");
		  strValue=strValue.replace("S","");
		  strValue=strValue.replace("e","");
		  strValue=strValue.replace("E","");
		  strValue=strValue.replace("n","");
		  strValue=strValue.replace("N","");
		  
		  double dValue;
		  double minutesCorrection=0.0;
		  double secondsCorrection=0.0;
		  // Seconds need both the degree and minute symbols: "12°30′15″" gives 12 + 30/60 +
		  // 15/3600 = 12.504167. Without a degree part the split gives one piece and 360.0 is
		  // returned.
		  if (strValue.contains("″")){
			  
			  String[] pa=strValue.split("°");
			  if (pa.length==2){
				  dValue=new Double(pa[0]);
				  
				  pa=pa[1].split("′");
				  if (pa.length==2){
				  	minutesCorrection=new Double(pa[0])/60.0;
				  	pa[1]=pa[1].replace("″","");		
				  	if (pa[1].length()==0)
				  		return 360.0;	
					  secondsCorrection=new Double(pa[1])/3600.0;
				  }else
					  return 360.0;
			  }else
				  return 360.0;
		  }else	if (strValue.contains("′")){
			  
			  // With minutes but no seconds, "12°30′" gives 12.5.
			  String[] pa=strValue.split("°");
			  if (pa.length==2){
				  dValue=new Double(pa[0]);
				  pa[1]=pa[1].replace("′","");
				  if (pa[1].length()==0)
					  return 360.0;
				  minutesCorrection=new Double(pa[1])/60.0;
			  }else
				  return 360.0;
		  }else	if (strValue.contains("°")){
			  
			  strValue=strValue.replace("°","");
			  if (strValue.length()==0)
				  return 360.0;
			  dValue=new Double(strValue);
		  }else{
			  // Input that was empty or held only signs and letters ends here. For example, "N"
			  // returns 360.0.
			  if (strValue.length()==0)
				  return 360.0;
			  dValue=new Double(strValue);
		  }
		  
		  
		  // Minutes and seconds are not limited to below 60; only the total is checked. The check
		  // runs before the sign is applied, so both -90 and 90 pass for a latitude.
		  dValue+=minutesCorrection+secondsCorrection;
		  if ((isLatitude && dValue > 90.0) ||
			          (!isLatitude && dValue > 180.0)){
			        return 360.0;
		  }
		  if (bNegative)
			  dValue=-dValue;
		  return dValue;
	  }
	  
	  /**
	   * Converts longitude or latitude into a human-readable format depending on location format settings
	   *
	   * @param value double value
	   * @param unit_format LOCATION_UNIT_DEGREE, LOCATION_UNIT_MINUTES or LOCATION_UNIT_SECONDS
	   * @param islongitude true for a longitude, false for a latitude
	   * @return Formatted longitude or latitude
	   */
	  public static String convertLocationFormat(double value, int unit_format, boolean islongitude) {
		  
		  String formattedValue;
		  boolean bIsNegative=false;
		  // Commas from the locale are turned into dots before parsing. The minus sign is stripped
		  // and later shown as a hemisphere letter.
		  if (unit_format==LOCATION_UNIT_DEGREE){
			  formattedValue= Location.convert(value,Location.FORMAT_DEGREES);
			  formattedValue=formattedValue.replace(',', '.');
			  if (formattedValue.length()>1){
				  char[] charArray= formattedValue.toCharArray();
				  if (charArray[0]=='-'){
					  bIsNegative=true;
					  formattedValue=formattedValue.substring(1);
				  }
				  
			  }
			  NumberFormat nfGps=NumberFormat.getInstance();
			  nfGps.setMaximumFractionDigits(5);
			nfGps.setMinimumFractionDigits(5);
			
			
			Double degree=new Double(formattedValue);	
			
			
			formattedValue=nfGps.format(degree);
			  // Padding right-aligns to three integer digits: "1.23456" (7 chars) gets two spaces
			  // and "12.34567" gets one, matching "123.45678".
			  if (formattedValue.length()==7){
				  formattedValue="  "+formattedValue;
			  }
			  else
				  if (formattedValue.length()==8){
					  formattedValue=" "+formattedValue;
				  }
			
					

				  formattedValue=formattedValue+'°';//convert it to °
		  }else if (unit_format==LOCATION_UNIT_SECONDS){
			  formattedValue= Location.convert(value,Location.FORMAT_SECONDS);
			  formattedValue=formattedValue.replace(',', '.');
			  if (formattedValue.length()>2){
				 
				  char[] charArray= formattedValue.toCharArray();
				  if (charArray[0]=='-'){
					  bIsNegative=true;
					  formattedValue=formattedValue.substring(1);
				  }
			  }
			  
			  // convert gives degrees:minutes:seconds. Degrees are padded to three characters and
			  // minutes to two. Text that does not split into three parts is returned unpadded,
			  // still without its sign.
			  String[] pa=formattedValue.split(":");
			  if (pa.length==3){
				  if (pa[0].length()==1){
					  pa[0]="  "+pa[0];
				  }else
					  if (pa[0].length()==2){
						  pa[0]=" "+pa[0];
					  }
				  if (pa[1].length()==1){
					  pa[1]=" "+pa[1];
				  }
				  // Seconds that do not parse keep convert's own text.
				  try{
					  NumberFormat nfGps=NumberFormat.getInstance();
					  nfGps.setMaximumFractionDigits(1);
					nfGps.setMinimumFractionDigits(1);
					Double seconds=new Double(pa[2]);
					pa[2]=nfGps.format(seconds);
					  
				  }catch (NumberFormatException e) {
				}
				  
				  // Seconds with one integer digit, e.g. "5.0", get a space so they line up with
				  // "15.0".
				  if (pa[2].length()==3){
					  pa[2]=" "+pa[2];
				  }
				formattedValue=pa[0]+"°"+pa[1]+"′"+pa[2]+"″";//convert time format to °,',"

			  }
		  }else{
			  formattedValue= Location.convert(value,Location.FORMAT_MINUTES);
			  formattedValue=formattedValue.replace(',', '.');
			  if (formattedValue.length()>2){
				  char[] charArray= formattedValue.toCharArray(); 
				  if (charArray[0]=='-'){
					  bIsNegative=true;
					  formattedValue=formattedValue.substring(1);
				  }
				  
			  }
			  
			  String[] pa=formattedValue.split(":");
			  if (pa.length==2){
				  if (pa[0].length()==1){
					  pa[0]="  "+pa[0];
				  }else
					  if (pa[0].length()==2){
						  pa[0]=" "+pa[0];
					  }
				  
				  NumberFormat nfGps=NumberFormat.getInstance();
				  nfGps.setMaximumFractionDigits(3);
				nfGps.setMinimumFractionDigits(3);
				Double minutes=new Double(pa[1]);	
				
				pa[1]=nfGps.format(minutes);
				  
				  // Minutes with one integer digit, e.g. "5.123", are padded to six characters.
				  if (pa[1].length()==5){
					  pa[1]=" "+pa[1];
				  }
					
				formattedValue=pa[0]+"°"+pa[1]+"′";//convert it to °,'

			  }
		  }
		  
		  
		  // The hemisphere letter is added only when formatting left at least two characters.
		  if (formattedValue.length()>=2){
			  if (bIsNegative){
				  if (islongitude)
					  formattedValue+="W";
				  else
					  formattedValue+="S";
			  }else
				  if (islongitude)
					  formattedValue+="E";
				  else
					  formattedValue+="N";
		  }
		  // nfGps formats in the default locale, so a decimal comma is turned back into a dot
		  // here.
		  return formattedValue.replace(',', '.');
	  }

	 
	  /**
	   * Returns the text between the first copyFrom and the following copyTo, or "" if either is
	   * missing. The copyTo search starts right after copyFrom: "a[x]b" with "[" and "]" gives "x",
	   * and "a[]b]" gives "".
	   */
	  public static String copyBetween ( String str, String copyFrom, String copyTo )
	  {
		  int pos1=str.indexOf(copyFrom,0);
		  if (pos1!=-1){
			  pos1+=copyFrom.length();
			  int pos2=str.indexOf(copyTo, pos1);
			  if (pos2!=-1)
				return str.substring(pos1,pos2);
			  return "";  
		  }
		  return "";
	  }   

 

}
