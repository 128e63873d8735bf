/*
 * A named Location that can travel in a Parcel.
 */
package com.GarnoTor;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

// a named place: a mark, a target, or a point of a loaded path
public class Waypoint implements Parcelable {
	Location mLocation;
	String mName;

	public Waypoint() {
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mLocation, flags);
		dest.writeString(mName);
	}

	/**
	 * Reads in the order writeToParcel writes, location first and then name; swapping either side
	 * would mismatch the fields.
	 */
	public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
		public Waypoint createFromParcel(Parcel in) {
			Waypoint wp = new Waypoint();
			wp.mLocation = in.readParcelable(Location.class.getClassLoader());
			wp.mName = in.readString();
			return wp;
		}

		public Waypoint[] newArray(int size) {
			return new Waypoint[size];
		}
	};
}
