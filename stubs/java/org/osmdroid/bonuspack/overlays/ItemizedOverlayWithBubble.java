// Stand-in for osmdroid bonus pack's ItemizedOverlayWithBubble, written for this project's callers
// only: an ItemizedIconOverlay whose single tap on an item (onSingleTapConfirmed hitting a marker)
// opens the bubble on that item.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.List;

public class ItemizedOverlayWithBubble<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	protected final InfoWindow mBubble;
	protected final MapView mMapView;

	public ItemizedOverlayWithBubble(Context context, List<Item> items, MapView mapView, InfoWindow bubble) {
		super(context, items, new OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		});
		mBubble = bubble;
		mMapView = mapView;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		showBubbleOnItem(item);
		return true;
	}

	private void showBubbleOnItem(Item item) {
		if (mBubble != null && item instanceof ExtendedOverlayItem) {
			mBubble.open((ExtendedOverlayItem) item, item.getPoint());
		}
	}
}
