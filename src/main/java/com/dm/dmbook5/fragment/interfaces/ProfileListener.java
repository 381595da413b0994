/*
 * Profile actions: show details, open an edit screen chosen by an int type with an EditCallback,
 * and log out.
 */
package com.dm.dmbook5.fragment.interfaces;

/**
 * Actions for user's personal profile
 */
public interface ProfileListener {

	int FRAGMENT_EDIT_PASSWORD = 0;
	int FRAGMENT_EDIT_EMAIL    = 1;
	int FRAGMENT_EDIT_PHONE    = 2;

	void showProfileDeatils();

	void showFragmentEdit(int type, EditCallback callback);

	void onLogout();

}
