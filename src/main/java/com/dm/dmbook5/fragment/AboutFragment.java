/*
 * Shows the about screen, with a version line built from the app name, the installed package's
 * version name and a label for the API root that Processor.ROOT points to. If that line cannot be
 * built it is hidden. The same string resource serves as the action bar title and the menu item
 * title.
 */
package com.dm.dmbook5.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dm.dmbook5.R;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.service.Processor;

public class AboutFragment extends SherlockFragment implements Entitled, MenuUpdater {

	public static final String TAG = AboutFragment.class.toString();

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		Processor.getBuildMode();
		TextView title = (TextView) rootView.findViewById(R.id.about_version);
		try {
			PackageManager pm = getActivity().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			// For a versionName of 2.0 on the staging root the text ends in "2.0 STAGING"; on any
			// root not listed in getServerName it ends with a trailing space and no label.
			title.setText(getActivity().getResources().getString(R.string.app_name) + " " + pi.versionName + " "
					+ getServerName());
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			// A failed package lookup, or a NullPointerException such as from getActivity()
			// returning null, hides the version line instead of showing partial text.
			title.setVisibility(View.GONE);
		}
		return rootView;
	}

	/* (non-Javadoc)
	 * @see com.dm.dmbook5.fragment.interfaces.Entitled#getActionBarTitle()
	 */
	@Override
	public int getActionBarTitle() {
		return R.string.about;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dm.dmbook5.fragment.interfaces.MenuUpdater#getMenuItemTitleResId()
	 */
	@Override
	public int getMenuItemTitleResId() {
		return R.string.about;
	}

	/**
	 * Compares Processor.ROOT against four fixed roots in order and returns the first matching
	 * label; any other value gives the empty string.
	 */
	private String getServerName() {
		return (Processor.ROOT.equals("http://m-api-int.appsrv.example")) ? "INT" : (Processor.ROOT
				.equals("http://m-api-ote.appsrv.example")) ? "OTE"
				: (Processor.ROOT.equals("http://m-api-staging.appsrv.example")) ? "STAGING" : (Processor.ROOT
						.equals("http://m-api-testing.appsrv.example")) ? "TESTING" : "";
	}
}
