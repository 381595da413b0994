/*
 * Hosts the app's screens: a sliding side menu plus one content frame whose fragments call back
 * into this activity through listener interfaces. Navigation goes through four helpers.
 * showRootFragment clears the back stack and puts a card fragment at the base,
 * showNextToRootFragment clears the stack and adds one entry, addContentFragment hides the current
 * fragment and stacks a new one, and replaceContentFragment removes it instead. The content field
 * remembers the fragment last shown, and onBackPressed decides how to go back from it. Push data
 * read from the intent in onStart or onNewIntent is stored and acted on in onResume. lock() and
 * unLock() switch a mode that pins a profile screen and disables the menu.
 */
package com.dm.dmbook5.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.fragment.AboutFragment;
import com.dm.dmbook5.fragment.BillFragment;
import com.dm.dmbook5.fragment.CardFragment;
import com.dm.dmbook5.fragment.CertificateDetailsFragment;
import com.dm.dmbook5.fragment.CertificateListFragment;
import com.dm.dmbook5.fragment.ChangeEmailFragment;
import com.dm.dmbook5.fragment.ChangePasswordFragment;
import com.dm.dmbook5.fragment.ChangePhoneFragment;
import com.dm.dmbook5.fragment.CitySearchableFragment;
import com.dm.dmbook5.fragment.CustomCardDetailsFragment;
import com.dm.dmbook5.fragment.CustomCardListFragment;
import com.dm.dmbook5.fragment.DualFragment;
import com.dm.dmbook5.fragment.HowtoFragment;
import com.dm.dmbook5.fragment.InviteFragment;
import com.dm.dmbook5.fragment.MenuFragment;
import com.dm.dmbook5.fragment.MerchantDetailsFragment;
import com.dm.dmbook5.fragment.MerchantListFilteredFragment;
import com.dm.dmbook5.fragment.MerchantListFragment;
import com.dm.dmbook5.fragment.MerchantPagesFragment;
import com.dm.dmbook5.fragment.OfferDetailsFragment;
import com.dm.dmbook5.fragment.OfferListFilteredFragment;
import com.dm.dmbook5.fragment.OfferListFragment;
import com.dm.dmbook5.fragment.OfferPagesFragment;
import com.dm.dmbook5.fragment.OfferSinglePageFragment;
import com.dm.dmbook5.fragment.ProfileFragment;
import com.dm.dmbook5.fragment.SettingsFragment;
import com.dm.dmbook5.fragment.ShopDetailsFragment;
import com.dm.dmbook5.fragment.ShopLinearListFragment;
import com.dm.dmbook5.fragment.interfaces.CertificateListener;
import com.dm.dmbook5.fragment.interfaces.CustomCardListener;
import com.dm.dmbook5.fragment.interfaces.EditCallback;
import com.dm.dmbook5.fragment.interfaces.Entitled;
import com.dm.dmbook5.fragment.interfaces.LockListener;
import com.dm.dmbook5.fragment.interfaces.MapListener;
import com.dm.dmbook5.fragment.interfaces.MenuListener;
import com.dm.dmbook5.fragment.interfaces.MenuUpdater;
import com.dm.dmbook5.fragment.interfaces.MerchantListener;
import com.dm.dmbook5.fragment.interfaces.OfferListener;
import com.dm.dmbook5.fragment.interfaces.ProfileListener;
import com.dm.dmbook5.fragment.interfaces.ShopListener;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.PushNotification;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.service.Processor;
import com.dm.dmbook5.ui.slidingmenu.OnTouchAboveListener;
import com.dm.dmbook5.ui.slidingmenu.SlidingMenu;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.DisconnectNotifier;
import com.dm.dmbook5.utils.LocationHelper;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

/**
 * Implements every fragment callback interface, so each navigation request from a fragment ends up
 * in one of the show or add methods below.
 */
public class MainActivity extends SherlockFragmentActivity implements MenuListener, MerchantListener, OfferListener,
		ShopListener, CertificateListener, CustomCardListener, MapListener, ProfileListener, OnTouchAboveListener, LockListener {

	/**
	 * These static typefaces are reloaded on every onCreate and stay null until the first one
	 * runs; the static getters at the bottom return them.
	 */
	public static Typeface fontSegoe;
	public static Typeface fontSegoeUi;
	public static Typeface fontAGHelvetica;

	/**
	 * Class.toString() adds a "class " prefix to the full class name, and that whole string is the
	 * log tag.
	 */
	protected static final String TAG = MainActivity.class.toString();
	private SlidingMenu menu;
	private MenuFragment menuFragment;
	/**
	 * Holds the fragment most recently shown through this activity's helpers. onBackPressed tests
	 * its type, and after a back press it is refreshed from content_frame. After the activity is
	 * recreated it is null until the next navigation.
	 */
	private Fragment content;
	/**
	 * A push or deep-link request waiting for onResume, which handles it once and then clears it.
	 */
	private PushNotification notification;
	/**
	 * An overlay that showNextToRootFragment shows in front of the content for one second while
	 * the back stack is rebuilt.
	 */
	private FrameLayout stub;

	/**
	 * The latest version string reported by the network service, which checkVersion compares and
	 * saves.
	 */
	private String appVersion;
	/**
	 * Set by lock(), kept when the screen is recreated, and cleared by unLock(). While it is true,
	 * a back press is ignored if the top back stack entry has a null name.
	 */
	public boolean onLocked;

	public SlidingMenu getMenu() {
		return menu;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hides the indeterminate progress indicator that onCreate enabled as a window feature, so
		// it is off until something turns it on.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// progress and indeterminate progress window features
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features have to be requested before the content view is set, so both requests
		// come ahead of super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		stub = (FrameLayout) findViewById(R.id.content_stub);

		setupGCM();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_menu);
		getSupportActionBar().setTitle("");

		fontSegoe = Typeface.createFromAsset(getAssets(), "segoe_ui_bold_italic.ttf");
		fontSegoeUi = Typeface.createFromAsset(getAssets(), "seguisb.ttf");
		fontAGHelvetica = Typeface.createFromAsset(getAssets(), "aghelvetica.ttf");

		menu = new SlidingMenu(this);
		// lock() switches this touch mode to 2 and unLock() sets it back to 1.
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		menu.setFadeEnabled(true);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, 0);
		menu.setMenu(R.layout.menu_frame);

		menuFragment = new MenuFragment();
		menuFragment.setOnMenuItemClickListener(this);
		menuFragment.setMenu(menu);
		// The menu fragment is replaced on every creation, including recreation, so the listener
		// and menu references always point at this instance.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();

		// A first launch shows the card screen. On recreation the fragment manager restores the
		// content itself, and only lock mode has to be rebuilt by hand.
		if (savedInstanceState == null) {
			getSupportActionBar().setTitle(R.string.menu_card);
			showRootFragment();
		} else if (savedInstanceState.getBoolean("onLocked")) {
			// A recreated screen stays locked, and the restored profile unlocks it again.
			onLocked = true;
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			menu.setTouchModeAbove(2);
			// Re-locks any restored ProfileFragment with a null message, because the lock state of
			// the fragment is not otherwise carried across recreation.
			for (Fragment fr : getSupportFragmentManager().getFragments()) {
				if (fr instanceof ProfileFragment) {
					((ProfileFragment) fr).lock(this, null);
				}
			}
		}
		// Any change to the back stack, including a pop from the Back key, re-reads the fragment
		// in content_frame so the title and menu highlight match what is actually on screen.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment fr = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				requestTitle(fr);
				updateMenuSelection(fr);
			}
		});
		// The reply arrives in onServiceResult, which triggers checkVersion.
		NetworkServiceHelper.getInstance(this).requestAppVersion(onServiceResult);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DisconnectNotifier.getInstance().activate(this);
		// Handling happens here rather than in onStart so that fragment transactions run once the
		// activity is resumed. Clearing the field afterwards stops the same request from replaying
		// on the next resume.
		if (notification != null) {
			handleNotification(notification);
			notification = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DisconnectNotifier.getInstance().deActivate();
	}

	/**
	 * Because it is built with a null Handler, onReceiveResult runs on whatever thread sends the
	 * result. That is why checkVersion moves its dialog onto the UI thread.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onServiceResult");
			switch (resultCode) {
			// app version received
			case NetworkService.ACTION_REQUEST_APP_VERSION: {
				appVersion = resultData.getString("extra_object");
				checkVersion();
				break;
			}
			}
		}
	};
	
	/**
	 * Shows an update dialog only when Utils.isNewVersion accepts appVersion. Both buttons save
	 * appVersion as the last checked version, but dismissing the dialog another way, such as with
	 * Back, saves nothing.
	 */
	private void checkVersion(){
		if (Utils.isNewVersion(this, appVersion)) {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					alertDialogBuilder.setTitle(R.string.update_available);
					alertDialogBuilder.setMessage(R.string.update_message);
					alertDialogBuilder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.openMarket(MainActivity.this);
							Utils.saveLastCheckedVersion(MainActivity.this, appVersion);
						}
					});
					alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Utils.saveLastCheckedVersion(MainActivity.this, appVersion);
						}
					});
					alertDialogBuilder.show();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only fills an empty slot. On a relaunch, onNewIntent has already stored the new request,
		// and getIntent() still returns the original intent.
		if (notification == null) {
			notification = getNotification(getIntent());
		}
	}

	/**
	 * Builds a PushNotification from either a serialized "push_notification" extra or a plain
	 * "location" string; the serialized form wins when both are present. For example, extras
	 * holding only location "x" yield a notification with url "x" and the type that
	 * getTypeFromLocation derives from it. Returns null when there are no extras or neither key is
	 * usable.
	 */
	private PushNotification getNotification(Intent intent) {
		PushNotification notification = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			notification = PushNotification.getFromSerializable(extras.getSerializable("push_notification"));
			if (notification != null) {
				// Each extra is removed once it has been read, so a later onStart with the same
				// intent does not replay the request.
				intent.removeExtra("push_notification");
			}
			String location;
			try {
				location = (String) extras.getSerializable("location");
				if (location != null) {
					intent.removeExtra("location");
				}
			} catch (ClassCastException e) {
				// A location of a different type is given the literal "null", which the check
				// below treats the same as a missing value.
				location = "null";
			}
			if (notification == null && location != null && !location.equals("null")) {
				notification = new PushNotification();
				notification.url = location;
				notification.type = notification.getTypeFromLocation();
			}
		}
		return notification;
	}

	private void setupGCM() {
		try {
			// Both checks throw when the device or the manifest cannot use GCM, and in that case
			// registration is skipped entirely.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			Log.w(TAG, "The device does not support GCM");
			return;
		}
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device has not registered yet, so registration starts with the
		// sender id from resources. An existing id is handed straight to NetworkServiceHelper.
		if (regId.equals("")) {
			String senderId = getResources().getString(R.string.sender_id);
			GCMRegistrar.register(this, senderId);
		} else {
			NetworkServiceHelper.getInstance(this).registerGCM(regId);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The hardware Menu key opens or closes the sliding menu with animation and counts as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle(true);
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	/**
	 * The checks run in priority order: lock mode, then custom card edit mode, then sliding menu
	 * state, and only then a normal pop.
	 */
	@Override
	public void onBackPressed() {
		if (onLocked) {
			FragmentManager fm = getSupportFragmentManager();
			// Entries added by showNextToRootFragment have a null name, so in lock mode the
			// profile screen that lock() puts there cannot be left with Back.
			if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() == null) {
				return;
			}
		}
		if (content instanceof CustomCardDetailsFragment) {
			CustomCardDetailsFragment f = (CustomCardDetailsFragment) content;
			// Back leaves card edit mode first and does not pop anything.
			if (f.editMode) {
				f.setEditVisibility(false);
				return;
			}
		}

		if (menu.isMenuShowing()) {
			// While the menu is open and preventStack is set, Back resets the menu to its main
			// level and also performs the normal back action. Without the flag it only closes the
			// menu.
			if (menuFragment.getPreventStack()) {
				menuFragment.showMainMenu();
				menuFragment.setPreventStack(false);
				super.onBackPressed();
			} else {
				menu.showContent();
			}
		} else {
			if (menuFragment.getPreventStack()) {
				// With the menu closed but preventStack still set, Back reopens the menu instead
				// of popping.
				menu.showMenu();
			} else {
				supportInvalidateOptionsMenu();
				// Back from a profile screen goes all the way to the card root instead of to the
				// previous entry.
				if (content instanceof ProfileFragment) {
					showRootFragment();
				} else {
					super.onBackPressed();
					// Picks up the fragment that is now in content_frame after the pop.
					content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				}
			}
		}
	}

	private void updateMenuSelection(Fragment fragment) {
		if (fragment instanceof MenuUpdater) {
			int resId = ((MenuUpdater) fragment).getMenuItemTitleResId();
			// A resource id of 0 means the fragment wants no menu item highlighted, so the current
			// selection is left alone.
			if (resId != 0) {
				menuFragment.setSelectedItem(resId);
			}
		}
	}

	private void requestTitle(Fragment fragment) {
		if (fragment instanceof Entitled) {
			int resId = ((Entitled) fragment).getActionBarTitle();
			if (resId != 0) {
				String title = getResources().getString(resId);
				// Non-Entitled fragments and a resource id of 0 keep the current title. Otherwise
				// the title is shown with three leading spaces.
				title = "   " + title;
				getSupportActionBar().setTitle(title);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar home icon opens or closes the sliding menu.
		case android.R.id.home: {
			menu.toggle();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onMenuItemClicked(com.dm.dmbook5.ui.slidingmenu.MenuItem item) {
		int titleResId = item.titleResId;
		// Any explicit menu choice clears preventStack, so the next Back goes through normal
		// handling.
		menuFragment.setPreventStack(false);
		// Items are matched by their title resource id. The online and favorite lists use the same
		// fragment class in different modes, and an unknown id only closes the menu.
		switch (titleResId) {
		case R.string.menu_card:
			showRootFragment();
			break;
		case R.string.menu_catalog:
			showNextToRootFragment(new MerchantListFilteredFragment());
			break;
		case R.string.menu_offers:
			showNextToRootFragment(new OfferListFilteredFragment());
			break;
		case R.string.menu_online:
			MerchantListFragment online = new MerchantListFragment();
			online.showOnline();
			showNextToRootFragment(online);
			break;
		case R.string.menu_favorite:
			MerchantListFragment fav = new MerchantListFragment();
			fav.showFavorites();
			showNextToRootFragment(fav);
			break;
		case R.string.menu_my_bill:
			showNextToRootFragment(new BillFragment());
			break;
		case R.string.menu_my_certificates:
			showNextToRootFragment(new CertificateListFragment());
			break;
		case R.string.menu_profile:
			showNextToRootFragment(new ProfileFragment());
			break;
		case R.string.menu_settings:
			showNextToRootFragment(new SettingsFragment());
			break;
		case R.string.menu_gift:
			showNextToRootFragment(new InviteFragment());
			break;
		default:
			break;
		}
		menu.showContent();
	}

	private void showRootFragment() {
		// When the card screen is already current, the stack is left as it is, but the menu
		// selection and the bitmap cache reset still run.
		if (!CardFragment.class.isInstance(content)) {
			try {
				FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					// Pops from the oldest entry inclusive, which empties the whole stack. The pop
					// is queued, so it takes effect before the replace committed below.
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				// Built by reflection, which is the only source of the two exceptions caught
				// below. The card fragment is not put on the back stack, so it stays as the base.
				content = CardFragment.class.newInstance();
				fm.beginTransaction().replace(R.id.content_frame, content, CardFragment.TAG).commit();
				requestTitle(content);
			} catch (InstantiationException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} catch (IllegalAccessException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		menuFragment.setSelectedItem(R.string.menu_card);
		BitmapDownloader.getInstance().clear();
	}

	public void showNextToRootFragment(Fragment fr) {
		stub.setVisibility(View.VISIBLE);
		// The stub covers the content while the stack is emptied and the new fragment is added,
		// and it is hidden again after 1000 ms.
		stub.bringToFront();
		BitmapDownloader.getInstance().clear();
		FragmentManager fm = getSupportFragmentManager();
		int len = fm.getBackStackEntryCount();
		// Pops one entry per pass and each pop finishes before the next. For example, with three
		// entries this loop pops three times, and the stack is empty before the single new entry
		// is added.
		for (int i = 0; i < len; i++) {
			fm.popBackStackImmediate();
		}
		// The null entry name marks this as a root-level screen, which the lock-mode check in
		// onBackPressed relies on.
		addContentFragment(fr, false, null);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stub.setVisibility(View.GONE);
			}
		}, 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Clears all action bar items before they are rebuilt, so entries left from an earlier
		// screen do not carry over.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The current fragment is hidden rather than removed, so Back shows it again with its views
	 * intact. The tag becomes the back stack entry name and is not the fragment's tag;
	 * showOfferDetails looks entries up by this name.
	 */
	public void addContentFragment(Fragment fr, boolean ignorState, String tag) {
		supportInvalidateOptionsMenu();
		BitmapDownloader.getInstance().clear();
		FragmentManager fm = getSupportFragmentManager();
		Fragment back = fm.findFragmentById(R.id.content_frame);
		content = fr;
		FragmentTransaction ft = fm.beginTransaction().hide(back).add(R.id.content_frame, content).addToBackStack(tag);
		// commitAllowingStateLoss lets the transaction go through even after the activity state
		// has been saved. The cost is that it may not survive if the activity is later recreated.
		if (ignorState) {
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}
		requestTitle(content);
		updateMenuSelection(content);
	}

	public void addOfferPushFragment(Fragment fr, String tag) {
		supportInvalidateOptionsMenu();
		BitmapDownloader.getInstance().clear();
		FragmentManager fm = getSupportFragmentManager();
		// A null name with the inclusive flag pops every entry, so the pushed offer becomes the
		// only stacked screen. It is added over whatever base fragment remains, without hiding it.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		content = fr;
		fm.beginTransaction().add(R.id.content_frame, content).addToBackStack(tag).commit();
		requestTitle(content);
		updateMenuSelection(content);
	}

	/**
	 * Removes the current fragment instead of hiding it, so the search list swaps in place. The
	 * back stack re-adds the removed fragment when this entry is popped.
	 */
	public void replaceContentFragment(Fragment fr, String tag, boolean animated) {
		BitmapDownloader.getInstance().clear();
		FragmentManager fm = getSupportFragmentManager();
		Fragment back = fm.findFragmentById(R.id.content_frame);
		content = fr;
		FragmentTransaction ft = fm.beginTransaction();
		if (animated) {
			// The enter animation uses top_to_center and the pop-enter animation uses
			// center_to_top; the exit slots stay 0.
			ft.setCustomAnimations(R.anim.top_to_center, 0, R.anim.center_to_top, 0);
		}
		ft.remove(back).add(R.id.content_frame, content).addToBackStack(tag);
		ft.commit();
		requestTitle(content);
		updateMenuSelection(content);
	}

	@Override
	public void showMerchantDetails(int id, boolean byFavorite) {
		MerchantDetailsFragment fr = new MerchantDetailsFragment();
		fr.setMerchantId(id);
		if (byFavorite) {
			// Passes byFavorite on to the fragment only when it is true; the one-argument overload
			// below passes false.
			fr.setAsOpenedFromFavorites();
		}
		addContentFragment(fr, false, MerchantDetailsFragment.TAG);
	}

	@Override
	public void showMerchantDetails(int id) {
		showMerchantDetails(id, false);
	}

	@Override
	public void showMerchantPager(int startPosition, ArrayList<Merchant> merchantList) {
		MerchantPagesFragment fr = new MerchantPagesFragment();
		fr.setCurrentPosition(startPosition);
		fr.setMerchantList(merchantList);
		addContentFragment(fr, false, "MerchantPagesFragment");
	}

	@Override
	public void showMerchantListByOffer(ArrayList<Merchant> merchantList, int offerId) {
		MerchantListFragment fr = new MerchantListFragment();
		fr.setMerchantListByOffer(merchantList, offerId);
		addContentFragment(fr, false, MerchantListFragment.TAG);
	}

	@Override
	public void showShopListByMerchantAndOffer(Merchant merchant, int offerId) {
		ShopLinearListFragment fr = new ShopLinearListFragment();
		fr.setMerchantAndOfferId(merchant.id, offerId);
		addContentFragment(fr, false, ShopLinearListFragment.TAG);
	}

	@Override
	public void showOfferDetails(int id) {
		OfferDetailsFragment fr = new OfferDetailsFragment();
		fr.setOfferId(id);
		addContentFragment(fr, false, OfferDetailsFragment.TAG);
	}

	@Override
	public void showShopDetails(int shopId) {
		ShopDetailsFragment fr = new ShopDetailsFragment();
		fr.setShopId(shopId);
		// Uses commitAllowingStateLoss through the true flag, so this request can still be
		// committed after the activity state is saved.
		addContentFragment(fr, true, ShopDetailsFragment.TAG);
	}

	@Override
	public void showCertificateList() {
		menu.showContent();
		addContentFragment(new CertificateListFragment(), false, CertificateListFragment.TAG);
	}

	@Override
	public void showCertificateDetails(int certificateId) {
		CertificateDetailsFragment fr = new CertificateDetailsFragment();
		fr.setCertificate(certificateId);
		addContentFragment(fr, false, CertificateDetailsFragment.TAG);
	}

	@Override
	public void showCustomCardList() {
		addContentFragment(new CustomCardListFragment(), false, CustomCardListFragment.TAG);
	}

	@Override
	public void showCustomCard(CustomCard customCard, boolean isNew) {
		CustomCardDetailsFragment fr = new CustomCardDetailsFragment();
		fr.setCustomCard(customCard);
		fr.setIsNew(isNew);
		addContentFragment(fr, false, CustomCardDetailsFragment.TAG);
	}

	@Override
	public void showShopsOnMap(ArrayList<Shop> shopList) {
		// The map screen returns its choice to onActivityResult under request code REQUEST_SHOP.
		Intent intent = new Intent(this, OSMActivity.class);
		intent.putExtra("extra_shop_list", shopList);
		startActivityForResult(intent, OSMActivity.REQUEST_SHOP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A city result is recognized by its result code and not by the request code. A missing id
		// reads as 0, and the same id becomes both the filter city and the temporary city.
		if (data != null && resultCode == CitySearchActivity.CITY_SEARCH_RESULT_CODE) {
			LocationHelper.setFilterCIty(new City(data.getIntExtra("id", 0), data.getStringExtra("name")), this);
			LocationHelper.setTempCityId(data.getIntExtra("id", 0), this);
			// Only a fragment that can refresh by city has its list reloaded.
			if (content instanceof CitySearchableFragment) {
				((CitySearchableFragment) content).updateList();
			}
		} else if (data != null && requestCode == OSMActivity.REQUEST_SHOP) {
			int shopId = data.getExtras().getInt("selected_shop_id");
			// When a shop list is already on screen, the selected shop is ignored and no new list
			// is stacked.
			if ( !(content instanceof ShopLinearListFragment)) {
				ShopLinearListFragment fr = new ShopLinearListFragment();
				fr.setShopId(shopId);
				addContentFragment(fr, false, ShopLinearListFragment.TAG);
			}
		}
	}

	@Override
	public void showProfileDeatils() {
		menu.showContent();
		// Opens the settings screen as a fresh root-level entry, after closing the side menu.
		showNextToRootFragment(new SettingsFragment());
	}

	@Override
	public void showFragmentEdit(int editId, EditCallback callback) {
		// Any other id does nothing.
		switch (editId) {
		case FRAGMENT_EDIT_PASSWORD:
			ChangePasswordFragment cp = new ChangePasswordFragment();
			cp.setCallback(callback);
			// All three edit screens commit with state loss allowed, and each passes the caller's
			// callback on to its fragment.
			addContentFragment(cp, true, "ChangePasswordFragment");
			break;
		case FRAGMENT_EDIT_EMAIL:
			ChangeEmailFragment f = new ChangeEmailFragment();
			f.setCallback(callback);
			addContentFragment(f, true, "ChangeEmailFragment");
			break;
		case FRAGMENT_EDIT_PHONE:
			ChangePhoneFragment changePhone = new ChangePhoneFragment();
			changePhone.setCallback(callback);
			addContentFragment(changePhone, true, "ChangePhoneFragment");
			break;
		}
	}

	@Override
	public void onSearch(String text) {
		menu.showContent();
		// The search text opens a combined results screen as a new root-level entry, replacing
		// whatever stack existed.
		DualFragment dualFragment = new DualFragment();
		dualFragment.setSearch(text);
		showNextToRootFragment(dualFragment);
	}

	@Override
	public void showMerchantList() {
		MerchantListFragment fr = new MerchantListFragment();
		addContentFragment(fr, false, MerchantListFragment.TAG);
	}

	@Override
	public void showOfferList() {
		showNextToRootFragment(new OfferListFilteredFragment());
	}

	@Override
	public void showAbout() {
		showNextToRootFragment(new AboutFragment());
		menu.showContent();
	}

	@Override
	public void onLogout() {
		// Clears the cache, the database and the filter city, then relaunches the package's launch
		// activity with CLEAR_TOP and finishes this one.
		Utils.clearCache();
		new DbHelper(this).clearDatabase(true);
		LocationHelper.setFilterCIty(null, this);
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onNewTouchAboveMode(int touchAboveMode) {
		// Lets a fragment change how touches above the content open the sliding menu.
		menu.setTouchModeAbove(touchAboveMode);
	}

	@Override
	public void showOfferDetails(ArrayList<Offer> offerList, int id, boolean findOpenedFlag) {
		FragmentManager fm = getSupportFragmentManager();
		boolean founded = false;
		// Scans every back stack entry for one named OfferPagesFragment.TAG.
		if (findOpenedFlag) {
			for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
				String name = fm.getBackStackEntryAt(i).getName();
				if (OfferPagesFragment.TAG.equals(name)) {
					founded = true;
					break;
				}
			}
		}
		if (founded) {
			// When a pager entry exists, the stack is popped back to it and that entry is kept. In
			// this case offerList and id are ignored. For example, a stack of merchant details,
			// offer pages and shop list returns to the pager, which stays on the page it had.
			fm.popBackStack(OfferPagesFragment.TAG, 0);
		} else {
			OfferPagesFragment fr = new OfferPagesFragment();
			fr.setOfferList(offerList);
			fr.setCurrentItem(id);
			addContentFragment(fr, false, OfferPagesFragment.TAG);
		}
	}

	@Override
	public void showShopListByMerchant(Merchant merchant) {
		ShopLinearListFragment fr = new ShopLinearListFragment();
		fr.setMerchantId(merchant.id);
		addContentFragment(fr, false, ShopLinearListFragment.TAG);
	}

	@Override
	public void showHowTo() {
		showNextToRootFragment(new HowtoFragment());
		menu.showContent();
	}

	@Override
	public void showOfferListBySearch(String query) {
		OfferListFragment fr = new OfferListFragment();
		fr.setSearch(query);
		replaceContentFragment(fr, OfferListFragment.TAG, false);
	}

	@Override
	public void showMerchantListBySearch(String query) {
		MerchantListFragment fr = new MerchantListFragment();
		fr.setSearch(query);
		replaceContentFragment(fr, MerchantListFragment.TAG, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Stored before super so that the onStart after it keeps this value rather than reading
		// the old intent.
		notification = getNotification(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void showShopListById(int shopId) {
		ShopLinearListFragment fr = new ShopLinearListFragment();
		fr.setShopId(shopId);
		addContentFragment(fr, false, ShopLinearListFragment.TAG);
	}

	@Override
	public void showOfferListRaw(String url) {
		OfferListFragment fr = new OfferListFragment();
		fr.setRaw(url);
		addContentFragment(fr, false, OfferListFragment.TAG);
	}

	private void handleNotification(PushNotification notification) {
		DbHelper db = new DbHelper(this);
		// Without a stored session the activity just finishes and the notification is dropped.
		if (db.getSession() == null) {
			finish();
		} else {
			// Each type maps to a screen. A type that takes an id shows an error alert when the
			// short url yields an id of 0 or less, and an unknown type does nothing.
			if ("url".equals(notification.type)) {
				Utils.openUrl(this, notification.url);

			} else if ("brand".equals(notification.type)) {
				int id = Processor.getMerchantIdFromShortUrl(notification.url);
				if (id > 0) {
					showMerchantDetails(id);
				} else {
					UiUtils.showAlert(this, R.string.common_error_title, R.string.error_brand_not_found);
				}

			} else if ("action".equals(notification.type)) {
				int id = Processor.getOfferIdFromShortUrl(notification.url);
				if (id > 0) {
					OfferSinglePageFragment fr = new OfferSinglePageFragment();
					fr.setOfferId(id);
					// Uses the pager's entry name, so a later showOfferDetails with the find flag
					// treats this single offer page as an open pager.
					addOfferPushFragment(fr, OfferPagesFragment.TAG);
				} else {
					UiUtils.showAlert(this, R.string.common_error_title, R.string.error_offer_not_found);
				}

			} else if ("coupon".equals(notification.type)) {
				int id = Processor.getCertificateIdFromShortUrl(notification.url);
				if (id > 0) {
					showCertificateDetails(id);
				} else {
					UiUtils.showAlert(this, R.string.common_error_title, R.string.error_coupon_not_found);
				}

			} else if ("shop".equals(notification.type)) {
				int id = Processor.getShopIdFromShortUrl(notification.url);
				if (id > 0) {
					showShopListById(id);
				} else {
					UiUtils.showAlert(this, R.string.common_error_title, R.string.error_shop_not_found);
				}

			} else if ("actionList".equals(notification.type)) {
				showOfferListRaw(notification.url);

			}
		}
	}

	@Override
	public void showOfferListPreloaded(ArrayList<Offer> offerList, Merchant merchant) {
		OfferListFragment fr = new OfferListFragment();
		// The merchant name becomes the list title, and the offers are shown as given without
		// another request.
		fr.setMerchantTitle(merchant.name, this);
		fr.setOfferList(offerList);
		addContentFragment(fr, false, OfferListFragment.TAG);
	}

	@Override
	public void showCertificateListByOffer(int offerId) {
		CertificateListFragment fr = new CertificateListFragment();
		fr.setOfferId(offerId);
		addContentFragment(fr, false, CertificateListFragment.TAG);
	}

	@Override
	public void inviteFromOffer() {
		InviteFragment fr = new InviteFragment();
		addContentFragment(fr, false, InviteFragment.TAG);
	}

	@Override
	public void showOfferListByMerchant(Merchant merchant) {
		// byMerchant builds the list for this merchant, and the merchant name is then set as its
		// title.
		OfferListFragment fr = OfferListFragment.byMerchant(merchant);
		fr.setMerchantTitle(merchant.name, this);
		addContentFragment(fr, false, OfferListFragment.TAG);
	}

	/**
	 * Disables the home button and menu swiping, then shows a locked profile through
	 * showNextToRootFragment. That gives its entry the null name that blocks Back while onLocked
	 * is true.
	 */
	@Override
	public void lock(String message) {
		onLocked = true;
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		menu.setTouchModeAbove(2);

		ProfileFragment fragment = new ProfileFragment();
		fragment.lock(this, message);
		showNextToRootFragment(fragment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this flag back to rebuild lock mode after recreation.
		outState.putBoolean("onLocked", onLocked);
	}

	@Override
	public void unLock() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		menu.setTouchModeAbove(1);
		// The flag must be cleared before onBackPressed runs, or the lock check would swallow the
		// press. With content still the locked ProfileFragment, that press takes showRootFragment
		// back to the card screen.
		onLocked = false;
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// onDestroy also runs when the activity is destroyed for recreation, so the filter city is
		// cleared then as well.
		LocationHelper.setFilterCIty(null, this);
		super.onDestroy();
	}
	
	/**
	 * Returns the typeface set in onCreate, which is null before any MainActivity has been
	 * created.
	 */
	public static Typeface getFontSegoe(){
		return fontSegoe;
	}
	
	public static Typeface getFontSegoeUI(){
		return fontSegoeUi;
	}

	public static Typeface getFontAGHelvetica(){
		return fontAGHelvetica;
	}
}
