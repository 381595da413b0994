package com.dm.dmbook5.map;

import com.dm.dmbook5.model.Shop;

/**
 * Callback for MapInfoWindow 
 */
public interface OnShopSelectedListener {

	/**
	 * MapInfoWindow calls this only with a non-null shop.
	 */
	void onShopSelected(Shop shop);
	
}
