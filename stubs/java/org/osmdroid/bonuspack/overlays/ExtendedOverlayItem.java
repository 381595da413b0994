// Stand-in for osmdroid bonus pack's ExtendedOverlayItem, written for this project's callers only:
// an OverlayItem (title, description as snippet, point) carrying one related object.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {

	private Object relatedObject;

	public ExtendedOverlayItem(String title, String description, GeoPoint point) {
		super(title, description, point);
	}

	public void setRelatedObject(Object relatedObject) {
		this.relatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return relatedObject;
	}
}
