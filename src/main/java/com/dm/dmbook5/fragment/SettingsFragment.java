/*
 * Shows a three-row settings list (clear cache, location toggle, log out) and runs the network and
 * database work behind those rows. Network replies arrive in onServiceResult on a thread other
 * than the UI thread. The fetch methods there read local databases and post codes to uiHandler,
 * which does the UI work or holds messages while paused. Log out is a chain of service calls:
 * unregister GCM, then log out on the server, then notify the attached ProfileListener. Clearing
 * the cache runs on its own worker thread and reports back through the same handler.
 */
package com.dm.dmbook5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.ProfileListener;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.Region;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.SettingsAdapter;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class SettingsFragment extends ThreadSafeFragment implements  Entitled, MenuUpdater {
	public final static String TAG = SettingsFragment.class.toString();
    
    private final static String BUNDLE_COUNTRY_LIST = "bundle_country_list";
    private final static String BUNDLE_REGION_LIST = "bundle_region_list";
    private final static String BUNDLE_CITY_LIST = "bundle_city_list";
    
    /**
     * Message codes posted to uiHandler; its switch acts on CACHE_CLEARED and ERROR and returns
     * false for the other codes.
     */
    private final static int COUNTRY_LIST_IS_READY = 1;
    private final static int REGION_LIST_IS_READY = 2;
    private final static int CITY_LIST_IS_READY = 3;
    private final static int REGION_CHANGED = 4;
    private final static int CACHE_CLEARED = 5;
    
    private ArrayList<City> cityList;
    private ArrayList<Country> countryList;
    private ArrayList<Region> regionList;
    
	private Profile profile;
    private ProfileListener profileListener;
    
    private ListView list;
    private SettingsAdapter adapter;
    /**
     * Set by updateProfile so that the next ACTION_REQUEST_PROFILE reply becomes a REGION_CHANGED
     * message instead of a profile reload; cleared when that reply arrives.
     */
    private boolean updating;

    private ArrayList<SettingsData> settingsData;
    
    /**
     * Model for one row of the settings list, shared by SettingsAdapter and the click listener in
     * onCreateView.
     */
    public static class SettingsData {
    	public static enum ItemType {REFRESH_CARD, GEO_ENABLE, EXIT}; 
    	public String title;
    	public String subTitle;
    	/**
    	 * toggleEnable marks a row that shows a switch; checked is that switch's initial state,
    	 * and both are false for plain action rows.
    	 */
    	public boolean toggleEnable;
    	public boolean checked;
    	public ItemType type;
    	
    	public SettingsData(String title, String subTitle, boolean toggleEnable, boolean checked, ItemType type) {
    		this.title = title;
    		this.subTitle = subTitle;
    		this.toggleEnable = toggleEnable;
    		this.checked = checked;
    		this.type = type;
    	}
    	
    	
    }

	/**
	 * With a null Handler, onReceiveResult runs on whichever thread delivers the result, so all UI
	 * work is passed on through uiHandler.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onServiceResult");
			try {
				switch (resultCode) {
					case NetworkService.ACTION_GET_COUNTRY_LIST:
						fetchCountryList(resultData);
						break;
					case NetworkService.ACTION_GET_REGION_LIST:
						fetchRegionList(resultData);
						break;
					case NetworkService.ACTION_GET_CITY_LIST:
						fetchCityList(resultData);
						break;
					case NetworkService.ACTION_REQUEST_PROFILE:
						// When a profile update is pending, msg.obj is a Boolean: true unless
						// extra_result equals RESULT_ERROR.
						if (updating) {
							updating = false;
							Message msg = Message.obtain();
							msg.what = REGION_CHANGED;
							msg.obj = resultData.getInt("extra_result") != NetworkService.RESULT_ERROR;
							uiHandler.sendMessage(msg);
						} else
							fetchProfile();
						break;
					case NetworkService.ACTION_SAVE_PROFILE:
						updateProfile();
						break;
					case NetworkService.ACTION_UNREGISTER_GCM:
						// GCM unregistered, now log out on the server
						GCMRegistrar.unregister(getActivity());
						NetworkServiceHelper.getInstance(getActivity()).requestLogout(onServiceResult);
						break;
					case NetworkService.ACTION_REQUEST_LOGOUT:
						if (Utils.isResponseOk(resultData))
							finishLogout();
						else
							uiHandler.sendEmptyMessage(ERROR);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Hides any spinner left visible by a previous screen before the fragment is set up.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		list = (ListView)root.findViewById(R.id.settings_list);
		adapter = new SettingsAdapter(getActivity(), getSettingsData());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the same cached list that was given to the adapter, so rows
				// and items match one to one: 0 refresh, 1 geo, 2 exit.
				SettingsData item = getSettingsData().get(position);
				if (item.type == SettingsData.ItemType.REFRESH_CARD)
					clearCache();
				else if (item.type == SettingsData.ItemType.EXIT)
					requestLogout();
					
			}
		});
		return root;
	}
	
	/**
	 * Built once, lazily, as an anonymous ArrayList subclass whose initializer adds the three
	 * rows; later calls return the same instance.
	 */
	private ArrayList<SettingsData> getSettingsData() {
		if (settingsData == null) {
			settingsData = new ArrayList<SettingsData>() {
				{
					add(new SettingsData(getString(R.string.settings_refresh_card_title), 
							getString(R.string.settings_refresh_card_subtitle), false, false, SettingsData.ItemType.REFRESH_CARD));
					add(new SettingsData(getString(R.string.settings_geo_enable_title), 
							getString(R.string.settings_geo_enable_subtitle), true, 
							LocationHelper.getGeoEnabe(getActivity()), SettingsData.ItemType.GEO_ENABLE));
					add(new SettingsData(getString(R.string.settings_exit_title), 
							getString(R.string.settings_exit_subtitle), false, false, SettingsData.ItemType.EXIT));
				}
			};
		}
		return settingsData;
	}

	@Override
	public void onAttach(Activity activity) {
		// The listener is optional; if the activity does not implement ProfileListener,
		// finishLogout does nothing.
		if (activity instanceof ProfileListener)
			profileListener = (ProfileListener)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(BUNDLE_COUNTRY_LIST, countryList);
		outState.putSerializable(BUNDLE_REGION_LIST, regionList);
		outState.putSerializable(BUNDLE_CITY_LIST, cityList);
		super.onSaveInstanceState(outState);
	}

	private void clearCache() {
		// The dialog is offered only while a connection is available; otherwise a connection error
		// alert is shown instead.
		if (Utils.isConnectionAvailable(getActivity())) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(R.string.clear_cache);
			alertDialogBuilder.setMessage(R.string.about_to_clear_cache);
			alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
						// File deletion and database clearing run off the UI thread; the result
						// returns through uiHandler.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Utils.clearCache();
									(new DbHelper(getActivity())).clearDatabase(false);
									// Reached only if both clear steps succeed; on an exception
									// nothing is posted.
									uiHandler.sendEmptyMessage(CACHE_CLEARED);
								} catch (Exception e) {
									Log.e(TAG, Log.getStackTraceString(e));
								}
							}
						}).start();
					}
				});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			alertDialogBuilder.show();
		} else
			UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_connection);
	}

	/**
	 * First step of log out: after confirmation, GCM unregistration is requested, and its reply in
	 * onServiceResult triggers the server logout.
	 */
	private void requestLogout() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.logout);
		alertDialogBuilder.setMessage(R.string.alarm_delete);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				// The spinner stays visible through the whole chain until an ERROR message hides
				// it or the fragment detaches.
				NetworkServiceHelper.getInstance(getActivity()).unregisterGCM(onServiceResult);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}
	
	private void finishLogout() {
		if (profileListener != null)
			profileListener.onLogout();
	}

	private void getCountries() {
		NetworkServiceHelper.getInstance(getActivity()).getCountries(onServiceResult);
	}

	/**
	 * Marks the update as pending before the request, so the reply is routed to the REGION_CHANGED
	 * branch.
	 */
	private void updateProfile() {
		updating = true;
		NetworkServiceHelper.getInstance(getActivity()).requestProfile(onServiceResult);
	}
	
	/**
	 * Loads the stored profile; when one exists, the country list is requested next, and when none
	 * exists an ERROR message is posted.
	 */
	private void fetchProfile() {
		try {
	        DbProfileHelper db = new DbProfileHelper();
			profile = db.getProfile();
			if (profile != null) 
				getCountries();
			else
				uiHandler.sendEmptyMessage(ERROR);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * The list is read from the local location database; resultData is not consulted.
	 */
	private void fetchCountryList(Bundle resultData) {
        DbLocationHelper db = new DbLocationHelper();
		countryList = db.getCountryList();
		uiHandler.sendEmptyMessage(COUNTRY_LIST_IS_READY);
	}

	private void fetchRegionList(Bundle resultData) {
        DbLocationHelper db = new DbLocationHelper();
		// Regions are filtered by the country of the profile loaded in fetchProfile; cities below
		// use the profile's region the same way.
		regionList = db.getRegionsByCountry(profile.country.id);
		uiHandler.sendEmptyMessage(REGION_LIST_IS_READY);
	}

	private void fetchCityList(Bundle resultData) {
        DbLocationHelper db = new DbLocationHelper();
		cityList = db.getCitiesByRegion(profile.region.id);
		uiHandler.sendEmptyMessage(CITY_LIST_IS_READY);
	}
	
    @Override
    protected void initHandler() {
    	uiHandler = new Handler(new Handler.Callback() {
    		
    		@Override
    		public boolean handleMessage(Message msg) {
    			boolean processed = true;
		        // While isPaused is set, every message is kept and handled on resume.
		        if (!isPaused) {
		            switch (msg.what) {
		            	case ERROR: // connection error
		                    UiUtils.showAlert(getActivity(), R.string.common_error_title, R.string.error_connection);
		                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		                    break;
		            	case CACHE_CLEARED:
		                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		            		UiUtils.showAlert(getActivity(), 0, R.string.cache_cleared);
		            		break;
		            	default:
		            		// Returning false lets the Handler fall back to its own handleMessage
		            		// for codes not handled here.
		            		processed = false;
		                    break;
		                }
		            } else {
		            	processed = keepUntilResume(msg);
		            }
		        return processed;
    		}
		});
	}

	@Override
	public int getActionBarTitle() {
		return R.string.settings_title;
	}

	@Override
	public int getMenuItemTitleResId() {
		return R.string.menu_settings;
	}

	@Override
	public void onDetach() {
        // Hides the activity's spinner so it does not stay on after this screen leaves.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		super.onDetach();
	}
	
}
