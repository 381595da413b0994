package com.dm.dmbook5.fragment.interfaces;

/**
 * Callback interface for BottomBar
 */
public interface BottomBarCallback {
	
	/**
	 * Neither callback passes which item is shown; the implementer must know it.
	 */
	void requestWhereToUse();

	void showMap();
	
}
