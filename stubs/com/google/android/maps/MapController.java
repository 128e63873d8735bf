// Stand-in for the Google Maps add-on for Android: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.postInvalidate();
		return mMapView.mZoom;
	}

	public boolean zoomIn() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.mZoom;
		return setZoom(zoom - 1) != zoom;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}
}
