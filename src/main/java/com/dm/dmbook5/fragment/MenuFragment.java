/*
 * Drives a sliding side menu with a main list of items and a secondary "description" list, which a
 * ViewSwitcher swaps with slide animations. Item clicks, search text and how-to/about requests go
 * to a MenuListener set by the host. The FAQ and legal items need a country list: if none is
 * loaded, the network service fetches it, onServiceResult reloads it from the database, and the
 * request saved in lastRequest is posted to uiHandler, which holds it while the fragment is
 * paused. "Ask question" reads the profile's support address in the background and opens a mail
 * chooser.
 */
package com.dm.dmbook5.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dm.dmbook5.R;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.interfaces.MenuListener;
import com.dm.dmbook5.model.Country;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.slidingmenu.MenuAdapter;
import com.dm.dmbook5.ui.slidingmenu.MenuItem;
import com.dm.dmbook5.ui.slidingmenu.SlidingMenu;
import com.dm.dmbook5.utils.UiUtils;
import com.dm.dmbook5.utils.Utils;

import java.util.ArrayList;

public class MenuFragment extends ThreadSafeListFragment implements View.OnClickListener,
		TextView.OnEditorActionListener {

	public static final String MENU_CARD = "menu_card";
	protected static final String TAG = MenuFragment.class.toString();
	/**
	 * These codes are stored in lastRequest and also used as the Message.what values that the
	 * uiHandler callback dispatches on.
	 */
	private static final int REQUEST_FAQ = 1;
	private static final int REQUEST_LEGALS = 3;
	private static int STATE_MAIN = 0;
	private static int STATE_DESCRIPTION = 2;

	/**
	 * Tracks which switcher child is showing, so showDescriptionMenu calls showNext and
	 * showMainMenu calls showPrevious only once per change of view.
	 */
	private int state = STATE_MAIN;

	private EditText searchInput;
	private ImageButton search;
	private ImageButton back;

	private View mainMenuView;
	private View subMenuView;

	private FrameLayout mainMenuHolder;
	private FrameLayout subMenuHolder;

	private ViewSwitcher switcher;

	private MenuListener menuListener;

	/**
	 * The array order is the list order: onListItemClick indexes this array by the clicked
	 * position, so reordering items changes which item a row maps to.
	 */
	private final MenuItem menuItems[] = {
			new MenuItem(R.string.menu_card, R.drawable.ic_card),
			new MenuItem(R.string.menu_offers, R.drawable.ic_offers),
			new MenuItem(R.string.menu_catalog, R.drawable.ic_catalog),
			new MenuItem(R.string.menu_my_certificates,
					R.drawable.ic_certificates),
			new MenuItem(R.string.menu_online, R.drawable.ic_online_services),
			new MenuItem(R.string.menu_favorite, R.drawable.ic_favorite),
			new MenuItem(R.string.menu_gift, R.drawable.ic_gift),
			new MenuItem(R.string.menu_my_bill, R.drawable.ic_bill),
			new MenuItem(R.string.menu_profile, R.drawable.ic_profile),
			new MenuItem(R.string.menu_description, R.drawable.ic_description,
					true),
			new MenuItem(R.string.menu_settings, R.drawable.ic_settings_blue), };

	/**
	 * Indexed by position in the submenu click listener, and dispatched on titleResId rather than
	 * position.
	 */
	private final MenuItem subMenuItems[] = {
			new MenuItem(R.string.how_works, 0),
			new MenuItem(R.string.faq_upper, 0),
			new MenuItem(R.string.offert, 0),
			new MenuItem(R.string.ask_question, 0),
			new MenuItem(R.string.about, 0) };

	private SlidingMenu menu;
	MenuAdapter adapter;
	MenuAdapter subMenuAdapter;

	private ListView submenuList;
	private ArrayList<Country> countryList;

	/**
	 * Remembers whether FAQ or legals was asked for, so the right page opens once the countries
	 * arrive.
	 */
	private int lastRequest;
	/**
	 * Set when how-to or about is chosen from the submenu; the host reads and resets it through
	 * getPreventStack and setPreventStack.
	 */
	private boolean preventBackStack;

	/**
	 * Built with a null Handler, so results arrive on whatever thread sends them; the UI step is
	 * handed to uiHandler inside fetchLocale.
	 */
	ResultReceiver onServiceResult = new ResultReceiver(null) {

		protected void onReceiveResult(int resultCode, Bundle resultData) {
			Log.d(TAG, "onServiceResult");
			// A result that arrives after the fragment is detached is dropped.
			if (getActivity() == null) {
				return;
			}

			switch (resultCode) {
			// countries fetched by the network service
			case NetworkService.ACTION_GET_COUNTRY_LIST:
				fetchLocale();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps the field array itself, so checked flags changed on menuItems appear
		// after notifyDataSetChanged.
		adapter = new MenuAdapter(getActivity(), R.layout.menu_row, menuItems);
		setListAdapter(adapter);

		getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		getListView().setCacheColorHint(0);

		getListView().setDivider(
				new ColorDrawable(getResources().getColor(
						R.color.item_menu_selected_color)));
		getListView().setDividerHeight(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_search_button:
			search();
			break;
		case R.id.menu_back:
			showMainMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the wait dialog, reads the profile in the background and, on the main thread, hides
	 * the dialog and launches a mailto intent.
	 */
	private void ask() {
		showWaitDialog();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Profile p = null;
				try {
					DbProfileHelper db = new DbProfileHelper();
					p = db.getProfile();

				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				// Yields null both when no profile is stored and when the lookup throws.
				return p != null ? p.support : null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Log.e(TAG, "Current profile don't contains support URL...");
				}

				hideWaitDialog();

				// Falls back to a fixed address when the profile has no support value.
				Uri uri = Uri.parse("mailto:"
						+ (result == null ? "support@mail.example" : result));

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(uri);
				// Without an installed mail app, the chooser launch throws and a toast is shown.
				try {
					startActivity(Intent.createChooser(sendIntent,
							"Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(),
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	private void showHowTo() {
		if (menuListener != null) {
			menuListener.showHowTo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_menu, container, false);
		switcher = (ViewSwitcher) v.findViewById(R.id.menu_switcher);

		mainMenuHolder = (FrameLayout) v.findViewById(R.id.menu_main);
		subMenuHolder = (FrameLayout) v.findViewById(R.id.menu_secondary);

		// Inflated with attachToRoot false and then added by hand, so mainMenuView is the row
		// layout itself and not the holder.
		mainMenuView = inflater.inflate(R.layout.main_menu, mainMenuHolder,
				false);

		mainMenuHolder.addView(mainMenuView);

		searchInput = (EditText) mainMenuView
				.findViewById(R.id.menu_search_input);
		search = (ImageButton) mainMenuView
				.findViewById(R.id.menu_search_button);
		search.setOnClickListener(this);

		searchInput.setOnEditorActionListener(this);
		return v;
	}

	public void onListItemClick(ListView lv, View v, int position, long id) {
		int itemId = menuItems[position].titleResId;

		switch (itemId) {
		// Opening the submenu does not change the checked item and does not notify the listener.
		case R.string.menu_description:
			showDescriptionMenu();
			break;
		default:
			// With no listener set, a click changes nothing, not even the checked icon.
			if (menuListener != null) {
				resetIcons();

				menuItems[position].setChecked(true);
				adapter.notifyDataSetChanged();

				menuListener.onMenuItemClicked(menuItems[position]);
			}
			break;
		}
	}

	public void setMenu(SlidingMenu menu) {
		this.menu = menu;
		// Hides the soft keyboard whenever the sliding menu closes; menu must not be null here.
		this.menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				UiUtils.hideSoftKeyboard(getActivity());
			}
		});
	}

	public void setOnMenuItemClickListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}

	@Override
	protected void initHandler() {
		uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// A message that arrives while paused is kept and handled on resume.
				if (!isPaused) {
					try {
						switch (msg.what) {
						case REQUEST_FAQ:
							showFaq();
							break;
						case REQUEST_LEGALS:
							showLegals();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
				} else {
					// Paused messages are kept and handled on resume, so a FAQ link fetched while
					// in the background opens later.
					keepUntilResume(msg);
				}
				// Returning true marks every message as handled, including unknown codes.
				return true;
			}
		});
	}

	private void fetchLocale() {
		try {
			DbLocationHelper db = new DbLocationHelper();
			countryList = db.getCountryList();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			// Posting from finally means the handler runs even if the database read fails; showFaq
			// or showLegals then works with whatever countryList holds, possibly null.
			uiHandler.sendEmptyMessage(lastRequest);
		}
	}

	private void requestFaq() {
		lastRequest = REQUEST_FAQ;

		// With a null or empty list, the chain is getCountries, then onServiceResult, fetchLocale,
		// uiHandler and showFaq; otherwise the page opens at once.
		if (countryList == null || countryList.size() == 0) {
			NetworkServiceHelper.getInstance(getActivity()).getCountries(
					onServiceResult);
		} else {
			showFaq();
		}
	}

	private void requestLegals() {
		lastRequest = REQUEST_LEGALS;

		if (countryList == null || countryList.size() == 0) {
			NetworkServiceHelper.getInstance(getActivity()).getCountries(
					onServiceResult);
		} else {
			showLegals();
		}
	}

	/**
	 * Clears the flags in both arrays but does not notify either adapter; callers must do that.
	 */
	private void resetIcons() {
		int i;
		for (i = 0; i < menuItems.length; i++) {
			menuItems[i].setChecked(false);
		}

		for (i = 0; i < subMenuItems.length; i++) {
			subMenuItems[i].setChecked(false);
		}
	}

	private void search() {
		String searchText = searchInput.getText().toString();
		search(searchText);
	}

	/**
	 * The text is captured before the field is cleared, and an empty string is still forwarded to
	 * the listener.
	 */
	private void search(String searchText) {
		searchInput.clearFocus();
		searchInput.setText("");
		UiUtils.hideSoftKeyboard(getActivity());

		if (menuListener != null) {
			menuListener.onSearch(searchText);
		}
	}

	private void showAbout() {
		if (menuListener != null) {
			menuListener.showAbout();
		}
	}

	/**
	 * Each entry rebuilds the submenu views and adapter, but subMenuItems is a field, so checked
	 * flags survive the rebuild.
	 */
	private void showDescriptionMenu() {
		if (state == STATE_MAIN) {
			subMenuHolder.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			subMenuView = inflater.inflate(R.layout.menu_description_section,
					subMenuHolder, false);
			subMenuHolder.addView(subMenuView);

			submenuList = (ListView) subMenuView.findViewById(R.id.list_submenu);

			submenuList.setDivider(new ColorDrawable(getResources().getColor(
					R.color.item_menu_selected_color)));
			submenuList.setDividerHeight(1);

			subMenuAdapter = new MenuAdapter(getActivity(),
					R.layout.menu_row, subMenuItems);
			submenuList.setAdapter(subMenuAdapter);

			submenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int itemId = subMenuItems[position].titleResId;

					switch (itemId) {
					case R.string.ask_question:
						ask();
						break;
					case R.string.how_works:
						// The flag is set before delegating, so the listener can read it while
						// handling showHowTo.
						preventBackStack = true;
						showHowTo();
						break;
					case R.string.about:
						preventBackStack = true;
						showAbout();
						break;
					case R.string.faq_upper:
						requestFaq();
						break;
					case R.string.offert:
						requestLegals();
						break;
					default:
						break;
					}
				}
			});

			back = (ImageButton) subMenuView.findViewById(R.id.menu_back);
			back.setOnClickListener(this);

			// The new view slides in from the right while the old one leaves to the left;
			// showMainMenu uses the mirror pair.
			switcher.setInAnimation(getActivity(), R.anim.right_to_center);
			switcher.setOutAnimation(getActivity(), R.anim.center_to_left);
			switcher.showNext();

			state = STATE_DESCRIPTION;
		}
	}

	private void showFaq() {
		// When no country matches the system locale, nothing opens and no message is shown.
		Country c = Utils.findCountryWithSystemLocale(countryList);
		if (c != null) {
			Utils.openUrl(getActivity(), c.faqUrl);
		}
	}

	private void showLegals() {
		Country c = Utils.findCountryWithSystemLocale(countryList);
		if (c != null) {
			Utils.openUrl(getActivity(), c.legalUrl);
		}
	}

	public void showMainMenu() {
		if (state != STATE_MAIN) {
			switcher.setInAnimation(getActivity(), R.anim.left_to_center);
			switcher.setOutAnimation(getActivity(), R.anim.center_to_right);
			switcher.showPrevious();

			state = STATE_MAIN;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String searchText = v.getText().toString();
		search(searchText);
		return true;
	}

	/**
	 * Searches both arrays; for an id found in neither, the old checked state is kept, and a match
	 * in subMenuItems is checked last, after resetIcons has cleared all flags again.
	 */
	public void setSelectedItem(int menuItemResId) {
		for (MenuItem menuItem : menuItems) {
			if (menuItem.titleResId == menuItemResId) {
				resetIcons();
				menuItem.setChecked(true);
				// The adapters are null before the views exist or the submenu has been opened, so
				// each is notified only if it has been created.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (subMenuAdapter != null) {
					subMenuAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

		for (MenuItem menuItem : subMenuItems) {
			if (menuItem.titleResId == menuItemResId) {
				resetIcons();
				menuItem.setChecked(true);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (subMenuAdapter != null) {
					subMenuAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	public boolean getPreventStack() {
		return preventBackStack;
	}

	public void setPreventStack(boolean preventStack) {
		preventBackStack = preventStack;
	}
}
