package com.dm.dmbook5.fragment.interfaces;

/**
 * Fragment has title
 */
public interface Entitled {

	/**
	 * Returns the title as an int id rather than as text.
	 */
	int getActionBarTitle();
	
}
