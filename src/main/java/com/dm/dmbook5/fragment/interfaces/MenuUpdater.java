package com.dm.dmbook5.fragment.interfaces;

/**
 * "Highlights" menu item, responsible for current fragment
 */
public interface MenuUpdater {
	
	/**
	 * Returns the title id that marks which menu item to highlight.
	 */
	int getMenuItemTitleResId();
	
}
