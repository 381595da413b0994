package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.model.Shop;

import java.util.ArrayList;

/**
 * Implemented by fragments that want to handle map actions
 */
public interface MapListener {

	/**
	 * Receives all shops to place in one call, not one per call.
	 */
	void showShopsOnMap(ArrayList<Shop> shops);

}
