/*
 * An osmdroid info bubble that shows a more-info button only for items whose related object is a
 * Shop. onOpen stores that Shop, and a tap later hands it to the registered
 * OnShopSelectedListener.
 */
package com.dm.dmbook5.map;

import android.view.View;
import android.widget.ImageButton;

import com.dm.dmbook5.R;
import com.dm.dmbook5.model.Shop;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;

/**
 * Custom InfoWindow for use with Shop
 */
public class MapInfoWindow extends DefaultInfoWindow {

	private Shop shop;
	
	private OnShopSelectedListener onShopSelectedListener;
	
	/**
	 * The layout must contain an ImageButton with id bubble_moreinfo, or the cast or
	 * setOnClickListener fails.
	 */
	public MapInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		ImageButton btn = (ImageButton) mView.findViewById(R.id.bubble_moreinfo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until onOpen has stored a Shop and a listener has been set.
				if (shop != null) {
					if (onShopSelectedListener != null) {
						onShopSelectedListener.onShopSelected(shop);
					}
				}
			}
		});
	}

	public void onOpen(ExtendedOverlayItem item) {
		// The related object must be a Shop or null; any other type throws ClassCastException.
		shop = (Shop)item.getRelatedObject();
		if (shop != null) {
			mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.VISIBLE);
		} else {
			mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.GONE);
		}
		super.onOpen(item);
	}
	
	public void setOnShopSelectedListener(OnShopSelectedListener onShopSelectedListener) {
		this.onShopSelectedListener = onShopSelectedListener;
	}
	
}
