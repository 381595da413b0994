package com.dm.dmbook5.fragment.interfaces;

/**
 * Locks app with code, unlocks application
 */
public interface LockListener {

	/**
	 * code is what the app is locked with; unLock takes none.
	 */
	void lock(String code);

	void unLock();

}
