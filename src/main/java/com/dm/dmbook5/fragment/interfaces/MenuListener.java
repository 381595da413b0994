/*
 * Actions raised from the sliding menu: item clicks, about and how-to screens, and search queries.
 */
package com.dm.dmbook5.fragment.interfaces;

import com.dm.dmbook5.ui.slidingmenu.MenuItem;

/**
 * Actions for menu
 */
public interface MenuListener {

	void onMenuItemClicked(MenuItem item);
	
	void showAbout();

	void showHowTo();

    void onSearch(String query);

}
