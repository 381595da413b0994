// Stand-in for osmdroid bonus pack's DefaultInfoWindow, written for this project's callers only:
// fills the views with ids bubble_title / bubble_description (looked up by name in the app's
// resources, skipped when the layout lacks them) from the item's title and description.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class DefaultInfoWindow extends InfoWindow {

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
	}

	@Override
	public void onOpen(ExtendedOverlayItem item) {
		setText("bubble_title", item.getTitle());
		setText("bubble_description", item.getSnippet());
	}

	private void setText(String idName, String text) {
		Context context = mView.getContext();
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		if (id == 0) {
			return;
		}
		View v = mView.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}
}
