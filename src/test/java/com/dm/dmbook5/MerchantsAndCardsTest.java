/*
 * Runs the merchant and loyalty-card jobs through the real main screen. Each test boots a fresh
 * app and signs in to reach MainActivity. It then taps the sliding menu, lists, merchant pages and
 * the action-bar search as a user would, waiting with Host.until for ApiServer's answers. Private
 * helpers find views through the fragment in content_frame: list gives its ListView, page gives
 * the merchant page the pager shows, and menu reaches the action bar's menu through
 * ActionBarSherlock's private fields. answersWaiting runs requests by hand, so a test can act
 * while an answer is posted but not yet handled.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.fragment.CitySearchableFragment;
import com.dm.dmbook5.fragment.MerchantDetailsFragment;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.ui.adapters.MerchantPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Merchants, search and other loyalty cards (J21-J29), run as the user runs them. */
@RunWith(DmTestRunner.class)
public class MerchantsAndCardsTest {

	/**
	 * Built in start and paused in leave. recreate inside a test replaces the activity, so main
	 * must be read again afterwards.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		Host.boot();
		screen = Host.mainScreen("79161234567", "secret1");
		main = screen.get();
	}

	@After
	public void leave() {
		screen.pause();
	}

	@Test
	public void j21_catalogue() throws Exception {
		Host.menu(main, R.string.menu_catalog);
		// Waits for any merchant row, then checks the whole list in order.
		Host.until("catalogue", () -> names(list()).size() > 0);
		assertEquals("[Pizza Roma, Coffee Point, Fast Taxi, Food Express]", names(list()).toString());
		List<String> discounts = new ArrayList<String>();
		// Rows are built through the adapter with no convert view. Only Merchant items count, so
		// header rows do not shift the result.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (list().getAdapter().getItem(i) instanceof Merchant) {
				discounts.add(Host.discount(list().getAdapter().getView(i, null, list())));
			}
		}
		assertEquals("[10 %, 5 %, 15 points, 100 cur_rub]", discounts.toString());
	}

	@Test
	public void j22_onlineAndFavourites() throws Exception {
		Host.menu(main, R.string.menu_online);
		Host.until("online", () -> names(list()).size() > 0);
		assertEquals("[Fast Taxi, Food Express]", names(list()).toString());
		// names gives an empty list while the new list is hidden or has no adapter, so the wait
		// covers the switch between menu rows.
		Host.menu(main, R.string.menu_favorite);
		Host.until("favourites", () -> names(list()).size() > 0);
		assertEquals("[Pizza Roma]", names(list()).toString());
	}

	@Test
	public void j23_merchantPage() throws Exception {
		openFromCatalogue(0);
		// The name, the shop count and the offer counter each fill in on their own, so all three
		// are awaited. The contacts title ends with the shop count in parentheses.
		Host.until("page", () -> Host.text(page(), R.id.merchant_name).equals("Pizza Roma")
				&& Host.text(page(), R.id.merchant_details_contacts_text).endsWith("(3)")
				&& page().findViewById(R.id.merchant_details_offer_counter).getVisibility() == View.VISIBLE);
		assertEquals("Italian pizza baked in a wood oven.", Host.text(page(), R.id.merchant_info));
		assertEquals(View.VISIBLE, page().findViewById(R.id.merchant_remove_favorite).getVisibility());
		// Tapping the contacts title shows the shop holder; its rows fill in later, hence the
		// wait.
		page().findViewById(R.id.merchant_details_contacts_title_frame).performClick();
		ViewGroup shops = (ViewGroup) page().findViewById(R.id.merchant_details_contacts_holder);
		assertEquals(View.VISIBLE, shops.getVisibility());
		Host.until("shop rows", () -> Host.texts(shops).contains("Tverskaya st. 10, Moscow"));
		// swipe to the next merchant
		ViewPager pager = (ViewPager) content(R.id.merchant_pager);
		// page follows the pager's new current item. The counter reads position over total,
		// 1-based, so item 1 of 4 shows "2/4".
		pager.setCurrentItem(1);
		Host.until("next page", () -> Host.text(page(), R.id.merchant_name).equals("Coffee Point"));
		assertEquals("5 %", Host.discount(page()));
		assertEquals("2/4", ((TextView) content(R.id.merchant_pages_counter)).getText().toString());
		assertEquals(View.VISIBLE, page().findViewById(R.id.merchant_add_favorite).getVisibility());
	}

	@Test
	public void j23_pagesAfterRecreation() throws Exception {
		// the merchant pages outlive a turn of the phone
		openFromCatalogue(1);
		Host.until("Coffee Point", () -> Host.text(page(), R.id.merchant_name).equals("Coffee Point"));
		// recreate destroys the activity and rebuilds it from saved state; main is re-read because
		// the old instance is gone.
		screen.recreate();
		main = screen.get();
		Host.pump();
		// There is no wait: one pump after recreation must already show the second of four pages.
		assertEquals("2/4", ((TextView) content(R.id.merchant_pages_counter)).getText().toString());
	}

	@Test
	public void j23_pageInAScreenWithoutMapOrMenu() throws Exception {
		// a merchant page in a screen that neither shows maps nor has a sliding menu
		SherlockFragmentActivity other = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		// The merchant id is set before the commit, so the fragment has its merchant when it first
		// builds its view.
		MerchantDetailsFragment f = new MerchantDetailsFragment();
		f.setMerchantId(1);
		other.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		Host.until("contacts and offers", () -> f.getView() != null
				&& Host.text(f.getView(), R.id.merchant_details_contacts_text).endsWith("(3)")
				&& f.getView().findViewById(R.id.merchant_details_offer_counter).getVisibility() == View.VISIBLE);
		((ViewPager) ((ViewGroup) f.getView().findViewById(R.id.offer_simple_pager_holder)).getChildAt(0)).setCurrentItem(1);
		// The offer pager, the first child of its holder, was moved to item 1, so the counter must
		// begin with "2/".
		assertTrue(Host.text(f.getView(), R.id.merchant_details_offer_counter).startsWith("2/"));
	}

	@Test
	public void j24_tapWhileTheListReloads() throws Exception {
		// the catalogue reloads for another city; a tap before the new rows are drawn opens the row tapped
		Host.menu(main, R.string.menu_catalog);
		Host.until("catalogue", () -> names(list()).size() == 4);
		CitySearchableFragment catalogue = (CitySearchableFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		catalogue.onOptionsItemSelected(menu().findItem(R.id.menu_city_search));
		// The picker started for a result is answered at once with a city id and name, without
		// running the picker.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 112,
				new Intent().putExtra("id", 200).putExtra("name", "Kyiv"));
		answersWaiting();
		// The tap position adds the header count, so it hits the first merchant row.
		shadowOf(list()).performItemClick(list().getHeaderViewsCount());
		Host.until("Pizza Roma", () -> Host.text(page(), R.id.merchant_name).equals("Pizza Roma"));
	}

	@Test
	public void j24_answerWhilePaused() throws Exception {
		// the catalogue's answer comes while the app is away; it shows on return
		Host.menu(main, R.string.menu_catalog);
		// Pausing before the request runs means its answer reaches a paused fragment. The idle
		// below hands the answer over while the screen is away, and resume must then show it.
		screen.pause();
		answersWaiting();
		shadowOf(Looper.getMainLooper()).idle();
		screen.resume();
		Host.until("catalogue", () -> names(list()).size() == 4);
	}

	/** Runs the requests asked for and returns once an answer waits on the main looper, not yet handled. */
	private static void answersWaiting() throws Exception {
		// Idling first lets posted work start its services. A NetworkService built here, separate
		// from Host.pump's, then handles every queued start directly.
		shadowOf(Looper.getMainLooper()).idle();
		NetworkService network = Robolectric.buildService(NetworkService.class).create().get();
		Intent i;
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null) {
			network.onStartCommand(i, 0, 1);
		}
		long end = System.currentTimeMillis() + 30000;
		// Waits while the main looper has nothing queued, for up to 30 s of real time. It returns
		// as soon as a task is posted, without running it, and also returns quietly on timeout.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void j24_favouriteOnAndOff() throws Exception {
		openFromCatalogue(1);
		Host.until("Coffee Point", () -> Host.text(page(), R.id.merchant_name).equals("Coffee Point"));
		page().findViewById(R.id.merchant_add_favorite).performClick();
		Host.until("added", () -> page().findViewById(R.id.merchant_remove_favorite).getVisibility() == View.VISIBLE);
		Host.menu(main, R.string.menu_favorite);
		// Two favourites now: the one added above and the one already there in j22.
		Host.until("favourites", () -> names(list()).size() == 2);
		shadowOf(list()).performItemClick(0);
		Host.until("Pizza Roma", () -> Host.text(page(), R.id.merchant_name).equals("Pizza Roma"));
		page().findViewById(R.id.merchant_remove_favorite).performClick();
		Host.until("removed", () -> page().findViewById(R.id.merchant_add_favorite).getVisibility() == View.VISIBLE);
		// Back from the page to the favourites list. answersWaiting then runs that list's reload
		// request.
		main.onBackPressed();
		// the favourites reload when shown again; a tap before the new rows are drawn opens the row tapped
		answersWaiting();
		shadowOf(list()).performItemClick(0);
		Host.until("Pizza Roma", () -> Host.text(page(), R.id.merchant_name).equals("Pizza Roma"));
		main.onBackPressed();
		// After the second back, the reloaded list lacks the merchant removed above.
		Host.until("favourites again", () -> names(list()).toString().equals("[Coffee Point]"));
	}

	@Test
	public void j25_contactMerchantAndShop() throws Exception {
		openFromCatalogue(0);
		Host.until("page", () -> Host.text(page(), R.id.merchant_details_contacts_text).endsWith("(3)"));
		page().findViewById(R.id.merchant_phone).performClick();
		assertIntent(Intent.ACTION_DIAL, "tel:+74951110001");
		page().findViewById(R.id.merchant_web).performClick();
		assertIntent(Intent.ACTION_VIEW, "http://pizzaroma.example");
		page().findViewById(R.id.merchant_email).performClick();
		// E-mail goes through a chooser; the mail intent is its EXTRA_INTENT.
		Intent chooser = Host.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@pizzaroma.example", mail.getDataString());
		page().findViewById(R.id.merchant_details_contacts_title_frame).performClick();
		ViewGroup shops = (ViewGroup) page().findViewById(R.id.merchant_details_contacts_holder);
		Host.until("shop phone", () -> Host.texts(shops).contains("+74951110012"));
		// find returns the first view, depth-first, whose text equals the phone exactly.
		find(shops, "+74951110012").performClick();
		assertIntent(Intent.ACTION_DIAL, "tel:+74951110012");
		// a merchant without an e-mail address shows no e-mail row
		((ViewPager) content(R.id.merchant_pager)).setCurrentItem(1);
		Host.until("Coffee Point", () -> Host.text(page(), R.id.merchant_name).equals("Coffee Point"));
		assertEquals(View.GONE, page().findViewById(R.id.merchant_email).getVisibility());
	}

	@Test
	public void j26_orderService() throws Exception {
		openFromCatalogue(2);
		Host.until("Fast Taxi", () -> Host.text(page(), R.id.merchant_name).equals("Fast Taxi")
				&& page().findViewById(R.id.merchant_details_order_frame).getVisibility() == View.VISIBLE);
		page().findViewById(R.id.merchant_details_order).performClick();
		Host.until("order answer", () -> Host.alert().startsWith("Your taxi order is accepted"));
		// a second order while the first is still active is refused by the server
		ShadowAlertDialog.reset();
		page().findViewById(R.id.merchant_details_order).performClick();
		Host.until("refusal", () -> Host.alert().contains("already have an active order"));
		// Asked of the server directly, not through the app.
		assertTrue("the server holds the order", ApiServer.processOrder("79161234567", 3));
		// Food Express answers with its own order page
		((ViewPager) content(R.id.merchant_pager)).setCurrentItem(3);
		// Item 3 of the pager is the fourth catalogue merchant.
		Host.until("Food Express", () -> Host.text(page(), R.id.merchant_name).equals("Food Express"));
		page().findViewById(R.id.merchant_details_order).performClick();
		Intent web = Host.started();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith("http://foodexpress.example/order?order="));
	}

	@Test
	public void j27_search() throws Exception {
		// (a) the search box of the sliding menu: merchants above, offers below
		((EditText) main.findViewById(R.id.menu_search_input)).setText("pizza");
		// The sliding menu's search fills two lists, in dual_top and dual_bottom; list(frame)
		// reads each one's ListView.
		main.findViewById(R.id.menu_search_button).performClick();
		Host.until("found", () -> names(list(R.id.dual_top)).size() > 0 && Host.offers(list(R.id.dual_bottom)).size() > 0);
		assertEquals("[Pizza Roma]", names(list(R.id.dual_top)).toString());
		assertEquals("[20% off any pizza, Gourmet dinner for two]", Host.offers(list(R.id.dual_bottom)).toString());
		// nothing found, sent with the keyboard's action
		EditText input = (EditText) main.findViewById(R.id.menu_search_input);
		input.setText("sushi");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Both empty views must show, so the wait covers both searches coming back empty.
		Host.until("nothing found", () -> main.findViewById(R.id.dual_top).findViewById(R.id.merchant_list_empty).isShown()
				&& main.findViewById(R.id.dual_bottom).findViewById(R.id.offer_list_empty).isShown());
		assertEquals(main.getString(R.string.empty_brands), Host.text(main.findViewById(R.id.dual_top), R.id.merchant_list_empty));
		// (b) the catalogue's search view: merchants only
		Host.menu(main, R.string.menu_catalog);
		Host.until("catalogue", () -> names(list()).size() > 0);
		assertNull("the found lists left with their screen", main.getSupportFragmentManager().findFragmentById(R.id.dual_top));
		// Passing true for submit runs the search as if the user confirmed it.
		searchView().setQuery("coffee", true);
		Host.until("merchant found", () -> names(list()).size() > 0);
		assertEquals("[Coffee Point]", names(list()).toString());
		// (c) the offers' search view: offers only
		Host.menu(main, R.string.menu_offers);
		// The extra pump lets the offers screen settle before searchView looks up the action-bar
		// menu.
		Host.pump();
		searchView().setQuery("taxi", true);
		Host.until("offer found", () -> Host.offers(list()).size() > 0);
		assertEquals("[15% off every taxi ride]", Host.offers(list()).toString());
	}

	/** The search view in the action bar of the screen in front. */
	private SearchView searchView() throws Exception {
		return (SearchView) menu().findItem(R.id.menu_search).getActionView();
	}

	/** The action bar's menu of the screen in front. */
	private Menu menu() throws Exception {
		// getSherlock is private in SherlockFragmentActivity, and the menu sits in the helper's
		// private mMenu field, so both are reached by reflection. The result is whatever menu the
		// helper last built for the screen in front.
		Method m = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
		m.setAccessible(true);
		Object sherlock = m.invoke(main);
		Field f = sherlock.getClass().getDeclaredField("mMenu");
		f.setAccessible(true);
		return (Menu) f.get(sherlock);
	}

	// ---------------------------------------------------------------- the host's hands

	/** Opens the catalogue and taps the merchant at this index. */
	private void openFromCatalogue(int index) throws Exception {
		Host.menu(main, R.string.menu_catalog);
		// index must be below the merchant count. The click position adds the header rows, which
		// the list counts.
		Host.until("catalogue", () -> names(list()).size() > index);
		shadowOf(list()).performItemClick(index + list().getHeaderViewsCount());
		Host.pump();
	}

	private ListView list() {
		// The list of whatever fragment content_frame holds, which depends on the menu row chosen.
		return (ListView) content(android.R.id.list);
	}

	private ListView list(int frame) {
		return (ListView) main.findViewById(frame).findViewById(android.R.id.list);
	}

	/** The merchant page in front of the merchant pager. */
	private View page() {
		ViewPager pager = (ViewPager) content(R.id.merchant_pager);
		// The adapter maps the pager position to its fragment. While that fragment or its view is
		// missing, an empty new View is returned, so checks read empty text instead of failing.
		MerchantDetailsFragment f = ((MerchantPagerAdapter) pager.getAdapter()).getCurrentItem(pager.getCurrentItem());
		return f == null || f.getView() == null ? new View(main) : f.getView();
	}

	/** The view inside root that shows this text. */
	private static View find(View v, String text) {
		// Depth-first with an exact text match; a partial match is not found and null comes back.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void assertIntent(String action, String data) throws Exception {
		Intent i = Host.started();
		assertEquals(action, i.getAction());
		assertEquals(data, i.getDataString());
	}

	/** A view of the fragment in front. */
	private View content(int id) {
		// Needs a fragment with a view in content_frame; otherwise the call chain throws a
		// NullPointerException.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
	}

	/** The merchant names a list shows. */
	private static List<String> names(ListView lv) {
		List<String> out = new ArrayList<String>();
		// A hidden or adapter-less list counts as empty, which the until loops rely on while a
		// list reloads.
		if (lv.getVisibility() != View.VISIBLE || lv.getAdapter() == null) {
			return out;
		}
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Only Merchant items are named; headers and other items are skipped.
			if (a.getItem(i) instanceof Merchant) {
				out.add(((Merchant) a.getItem(i)).name);
			}
		}
		return out;
	}
}
