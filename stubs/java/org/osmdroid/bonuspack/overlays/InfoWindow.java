// Stand-in for osmdroid bonus pack's InfoWindow, written for this project's callers only: a view
// inflated from a layout that open() adds to the MapView at a geo point and close() removes.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {

	protected View mView;
	protected MapView mMapView;
	private boolean mIsVisible;

	public InfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null, false);
	}

	/** Shows the window above position (closing it first if open) and calls onOpen(item). */
	public void open(ExtendedOverlayItem item, GeoPoint position) {
		close();
		onOpen(item);
		MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
		mMapView.addView(mView, lp);
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			mMapView.removeView(mView);
		}
	}

	/** Called by open() before the view is shown; binds the item's data to mView. */
	public abstract void onOpen(ExtendedOverlayItem item);
}
