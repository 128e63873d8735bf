// Stand-in for the Google Maps add-on for Android: Web-Mercator pixels (256-pixel tiles) around the
// map's centre at its zoom, where the equator is 256 pixels long at zoom 1.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the add-on, where Projection is an interface, this stub is a concrete class that reads
 * the map view's centre and zoom fields directly.
 */
public class Projection {
	private static final double EQUATOR_METERS = 40075016.686;
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mMapView.mZoom - 1);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 / 360.0 + 0.5) * worldSize();
	}

	private double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mMapView.mCenter;
		out.set((int) Math.round(worldX(in) - worldX(center) + mMapView.getWidth() / 2.0),
				(int) Math.round(worldY(in) - worldY(center) + mMapView.getHeight() / 2.0));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mMapView.mCenter;
		double wx = worldX(center) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(center) + y - mMapView.getHeight() / 2.0;
		double lon = (wx / worldSize() - 0.5) * 360.0;
		double lat = 90.0 - 360.0 * Math.atan(Math.exp((wy / worldSize() - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize() / EQUATOR_METERS);
	}
}
