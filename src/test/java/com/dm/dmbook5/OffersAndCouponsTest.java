/*
 * Runs the offer and coupon jobs end to end. Each test boots the app and signs in to MainActivity.
 * It then opens offers, offer pages, coupons and the shop map through menus, taps and dialogs,
 * checking what rows and pages show against ApiServer's seeded data and the coupons the server
 * records. Private helpers act as the user's hands and eyes: list waits for a fragment type in
 * content_frame and returns its ListView, rows and rowIndex read data rows by their texts, click
 * and tap send item clicks, and page and openOffer reach the offer pager. coupons buys coupons
 * through the app's own request before the UI is used.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.activity.OSMActivity;
import com.dm.dmbook5.fragment.CertificateDetailsFragment;
import com.dm.dmbook5.fragment.CertificateListFragment;
import com.dm.dmbook5.fragment.MerchantListFragment;
import com.dm.dmbook5.fragment.OfferListFilteredFragment;
import com.dm.dmbook5.fragment.OfferListFragment;
import com.dm.dmbook5.fragment.OfferPagesFragment;
import com.dm.dmbook5.fragment.ShopLinearListFragment;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.Shop;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.adapters.OfferPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs J12-J20: offers, coupons, where to use them, shops on the map. */
@RunWith(DmTestRunner.class)
public class OffersAndCouponsTest {

	/**
	 * Rebuilt in place by recreate; main must then be re-read from it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		controller = Host.mainScreen("79161234567", "secret1");
		main = controller.get();
	}

	/** The system pauses the screen when the test ends (DisconnectNotifier holds it until then). */
	@After
	public void tearDown() {
		controller.pause();
	}

	@Test
	public void j12_browseOffersInMyCity() throws Exception {
		Host.menu(main, R.string.menu_offers);
		ListView list = list(OfferListFilteredFragment.class);
		// rows builds each data row and joins its visible texts, so the checks below match on
		// shown text.
		Host.until("Moscow offers", () -> rows(list).size() == 4);
		String all = rows(list).toString();
		assertTrue(all, all.contains("20% off any pizza") && all.contains("Gourmet dinner for two"));
		assertFalse(all, all.contains("Morning bread")); // Kyiv
		// getView takes an adapter position, so the data-row index from rowIndex is shifted by the
		// header count. A percent discount reads "20 %" and a fixed amount reads "3000 cur_rub".
		assertEquals("20 %", Host.discount(list.getAdapter().getView(rowIndex(list, "20% off any pizza") + list.getHeaderViewsCount(), null, list)));
		assertEquals("3000 cur_rub", Host.discount(list.getAdapter().getView(rowIndex(list, "Gourmet dinner") + list.getHeaderViewsCount(), null, list)));

		// by brand: built from the loaded offers; a brand opens its offers
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		// From the offers list the first click on this section shows brands. A click while brands
		// show goes on to places, which is why other tests click twice.
		Host.until("brands", () -> rows(list).size() == 3 && rows(list).get(0).contains("Pizza Roma"));
		// A brand row also shows its offer count, here 2.
		assertTrue(rows(list).get(0), rows(list).get(0).contains("2"));
		click(list, 0);
		ListView brand = list(OfferListFragment.class);
		Host.until("the brand's offers", () -> rows(brand).size() == 2);
		assertTrue(rows(brand).toString(), rows(brand).toString().contains("Gourmet dinner for two"));
		main.onBackPressed();
		Host.pump();

		// places: the merchants with offers; a merchant opens its offers from the server
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		Host.until("places", () -> rows(list).toString().contains("Coffee Point"));
		click(list, rowIndex(list, "Coffee Point"));
		ListView place = list(OfferListFragment.class);
		Host.until("the place's offers", () -> rows(place).size() == 1);
		assertTrue(rows(place).get(0), rows(place).get(0).contains("Two coffees"));
	}

	@Test
	public void j12_offersThatComeWhileTheAppIsAwayAndATurn() throws Exception {
		Host.menu(main, R.string.menu_offers);
		// The offers request is made, then the screen is paused until every request thread ends,
		// so the answer reaches a paused screen.
		awayUntilAnswered();
		ListView list = list(OfferListFilteredFragment.class);
		Host.until("offers", () -> rows(list).size() == 4);
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		Host.until("places", () -> rows(list).toString().contains("Coffee Point"));
		click(list, rowIndex(list, "Coffee Point"));
		awayUntilAnswered();
		ListView place = list(OfferListFragment.class);
		Host.until("the place's offers", () -> rows(place).toString().contains("Two coffees"));
		List<String> shown = rows(place);

		// After recreation the list must show the same rows as before.
		controller.recreate(); // the phone is turned
		main = controller.get();
		ListView turned = list(OfferListFragment.class);
		Host.until("the place's offers again", () -> rows(turned).equals(shown));
	}

	@Test
	public void j13_filterByCategoryAndSubcategory() throws Exception {
		Host.menu(main, R.string.menu_offers);
		ListView list = list(OfferListFilteredFragment.class);
		Host.until("offers", () -> rows(list).size() == 4);

		// category opens the categories panel and taps a group, then its child; the header title
		// then shows the child.
		category("Food", "Pizza");
		Host.until("pizza offers", () -> rows(list).size() == 2);
		assertEquals("Pizza", text(R.id.offer_header_by_categories_title));
		assertTrue(rows(list).toString(), rows(list).toString().contains("Gourmet dinner"));
		// an offer, then back: the list is refreshed under the same filter
		Object shown = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The wrapped adapter is kept by reference; a different one after back shows the list was
		// loaded again, not reused.
		click(list, 0);
		Host.until("offer pages", () -> content() instanceof OfferPagesFragment);
		main.onBackPressed();
		Host.until("refreshed", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != shown);
		assertEquals(2, rows(list).size());

		// A null group taps the "all" item, which clears the filter.
		category(null, null);
		Host.until("all offers again", () -> rows(list).size() == 4);

		// places are filtered by the merchant categories
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		// Places list merchants that have offers, so a row carrying an offer's title must be
		// absent.
		main.findViewById(R.id.offer_header_by_brands_section).performClick();
		Host.until("places", () -> rows(list).toString().contains("Fast Taxi") && !rows(list).toString().contains("Two coffees"));
		assertEquals("merchants with offers only", 3, rows(list).size());
		// The category filter applies to places too: cafes leave one merchant.
		category("Restaurants", "Cafes");
		Host.until("cafes", () -> rows(list).size() == 1);
		assertTrue(rows(list).get(0), rows(list).get(0).contains("Coffee Point"));
	}

	@Test
	public void j14_offerDetailsSwipingBetweenOffers() throws Exception {
		// openOffer returns the pager already on the tapped offer; first records its position so
		// the swipe goes one past it.
		ViewPager pager = openOffer("20% off any pizza");
		int first = pager.getCurrentItem();
		View page = page(pager);
		assertEquals("Pizza Roma", ((TextView) page.findViewById(R.id.offer_details_merchant_name)).getText().toString());
		assertTrue(page.findViewById(R.id.offer_details_new_tag).isShown());
		assertEquals("20 %", Host.discount(page));
		// The usage counter and the other-offers counter fill in from later answers, so each is
		// awaited.
		Host.until("shops of the offer", () -> "3".equals(text(R.id.offer_details_usage_counter)));
		Host.until("the brand's other offers", () -> page.findViewById(R.id.offer_details_certificate_counter_frame).isShown());
		assertTrue(Host.texts(page.findViewById(R.id.offer_details_certificate_counter_frame)).startsWith("+1 "));

		pager.setCurrentItem(first + 1); // swipe
		Host.until("the next offer", () -> page(pager) != null && !Host.texts(page(pager)).contains("20% off any pizza")
				&& ((TextView) page(pager).findViewById(R.id.offer_details_short_description)).getText().length() > 0);
		// The pages counter is 1-based, so position first + 1 shows first + 2.
		assertTrue(text(R.id.offer_pages_counter), text(R.id.offer_pages_counter).contains(String.valueOf(first + 2)));
	}

	@Test
	public void j15_shareAnOffer() throws Exception {
		openOffer("20% off any pizza");
		// Fires the action-bar item as a tap on it would.
		shadowOf(main).clickMenuItem(R.id.share);
		Intent chooser = Host.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text holds the description, the merchant name and a link ending in the offer's path,
		// one per line; only the link's path is fixed by the pattern.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
				.matches("20% off any pizza\nPizza Roma\nhttp://.*/web/offers/1/"));
		Uri banner = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The banner goes as a file URI to a non-empty file, so the image was saved before the
		// chooser started.
		assertEquals("file", banner.getScheme());
		assertTrue(banner.getPath(), new File(banner.getPath()).length() > 0);

		// shared again, and the user goes back before the banner has come
		shadowOf(main).clickMenuItem(R.id.share);
		main.onBackPressed();
		// Pending transactions run now, so the back takes effect before the banner download can
		// finish.
		main.getSupportFragmentManager().executePendingTransactions();
		// The wait ends when no default-named thread runs. lastStarted must then find no activity
		// started after the first chooser was taken.
		Host.until("the banner", () -> answered());
		assertNull(Host.lastStarted());
	}

	@Test
	public void j16_getOrBuyACoupon() throws Exception {
		ViewPager pager = openOffer("Two coffees for the price of one");
		View frame = page(pager).findViewById(R.id.offer_details_certificate_frame);
		// The coupon frame stays disabled until the coupon stats arrive.
		Host.until("coupon stats", frame::isEnabled);
		frame.performClick();
		// Cancelling the dialog, as back does, must leave the frame usable and buy nothing.
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // back: no answer
		Host.pump();
		assertTrue(frame.isEnabled());
		frame.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the buy prompt, and its positive button buys.
		assertEquals(main.getString(R.string.buy_coupon), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("bought", () -> Host.alert().contains(main.getString(R.string.coupon_bought)));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The server records exactly one coupon for the user.
		assertEquals(1, ApiServer.couponIds("79161234567").size());
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // view coupon
		Host.until("the coupon", () -> content() instanceof CertificateDetailsFragment
				&& Host.texts(content().getView()).contains("Two coffees for the price of one"));

		// offer 4 costs more than the balance: the server's refusal is shown
		main.onBackPressed();
		// rowIndexOf finds offer 4's position in the adapter's private offerList, whose order the
		// pager follows.
		Host.pump();
		pager.setCurrentItem(rowIndexOf(pager, 4)); // swipe to it
		Host.until("offer 4", () -> page(pager) != null && page(pager).findViewById(R.id.offer_details_certificate_frame).isEnabled()
				&& Host.texts(page(pager)).contains("Gourmet dinner for two"));
		page(pager).findViewById(R.id.offer_details_certificate_frame).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("the refusal", () -> Host.alert().contains("Not enough points"));
		// Still one coupon: the refused purchase added none.
		assertEquals(1, ApiServer.couponIds("79161234567").size());
	}

	@Test
	public void j16_couponWhenTheServerNoLongerAnswers() throws Exception {
		// The user already owns a coupon of offer 1 before the page opens.
		coupons(1);
		ViewPager pager = openOffer("20% off any pizza");
		View frame = page(pager).findViewById(R.id.offer_details_certificate_frame);
		Host.until("coupon stats", frame::isEnabled);
		ApiServer.reset(); // the session is gone: stats and coupons are refused
		frame.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // view coupon
		// The wait ends when the latest dialog closes; the screen must still be the offer pages.
		Host.until("the coupons' answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(content() instanceof OfferPagesFragment);
	}

	@Test
	public void j17_myCouponsCurrentUsedExpired() throws Exception {
		coupons(1, 2);
		// The second coupon bought, of offer 2, is marked used on the server, which leaves offer
		// 1's coupon current.
		ApiServer.useCoupon(ApiServer.couponIds("79161234567").get(1));
		Host.menu(main, R.string.menu_my_certificates);
		ListView list = list(CertificateListFragment.class);
		Host.until("current coupons", () -> rows(list).size() == 1 && rows(list).get(0).contains("20% off any pizza"));
		// a coupon whose offer has no banners shows no spinner in place of the logo
		((Certificate) list.getAdapter().getItem(0)).bannerList.clear();
		// bannerList was emptied on the loaded item itself, so the row built here sees a coupon
		// without banners.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.certificate_row_indicator).getVisibility());

		filter(1);
		Host.until("used coupons", () -> rows(list).size() == 1 && rows(list).get(0).contains("Two coffees"));

		// the last current coupon is used: the current list is empty
		ApiServer.useCoupon(ApiServer.couponIds("79161234567").get(0));
		// Both coupons are now used, so the current filter shows the empty view and no rows.
		filter(0);
		Host.until("no current coupons", () -> main.findViewById(R.id.certificate_list_empty).isShown());
		assertTrue(rows(list).isEmpty());

		coupons(1);
		// A new coupon of offer 1, then the server clock moves 31 days ahead (31 × 24 × 60 × 60 ×
		// 1000 ms), far enough for it to be listed as expired.
		ApiServer.moveClock(31L * 24 * 60 * 60 * 1000);
		filter(2);
		Host.until("expired coupons", () -> rows(list).size() == 1 && rows(list).get(0).contains("20% off any pizza"));
	}

	@Test
	public void j18_aCouponWithItsCode() throws Exception {
		coupons(1);
		Host.menu(main, R.string.menu_my_certificates);
		ListView list = list(CertificateListFragment.class);
		Host.until("my coupon", () -> rows(list).size() == 1);
		click(list, 0);
		Host.until("the coupon", () -> content() instanceof CertificateDetailsFragment
				&& "20% off any pizza".equals(text(R.id.certificate_details_short_description)));
		// shown searches only views on screen, so a hidden view with the same id on another page
		// is not picked.
		ImageView code = (ImageView) shown(main.getWindow().getDecorView(), R.id.certificate_details_qr);
		Bitmap qr = ((BitmapDrawable) code.getDrawable()).getBitmap();
		assertEquals("QR is square", qr.getWidth(), qr.getHeight());
		// Each tap switches the code format: QR (square), then PDF417 (not square), then Code128,
		// each a new bitmap.
		code.performClick();
		Bitmap pdf417 = ((BitmapDrawable) code.getDrawable()).getBitmap();
		assertTrue("PDF417", pdf417 != qr && pdf417.getWidth() != pdf417.getHeight());
		code.performClick();
		Bitmap code128 = ((BitmapDrawable) code.getDrawable()).getBitmap();
		assertTrue("Code128", code128 != pdf417);
	}

	@Test
	public void j18_myCouponsArrivingWhileAway() throws Exception {
		coupons(1);
		Host.menu(main, R.string.menu_my_certificates);
		// awayUntilResult pauses until the fragment keeps an answer, then resumes; the one coupon
		// must then be listed.
		Host.awayUntilResult(controller, content());
		ListView list = list(CertificateListFragment.class);
		assertEquals(1, rows(list).size());
		tap(list, 1); // the blank footer under the last coupon opens nothing
		assertTrue(content() instanceof CertificateListFragment);
		click(list, 0);
		Host.awayUntilResult(controller, content());
		assertEquals("20% off any pizza", text(R.id.certificate_details_short_description));
	}

	@Test
	public void j19_whereToUse() throws Exception {
		// The last known network location is set before any screen asks for it. It lies at a shop
		// of one of the offer's merchants, so that merchant's distance shows "0 m".
		Location tverskaya = new Location(LocationManager.NETWORK_PROVIDER); // at Pizza Roma Tverskaya
		tverskaya.setLatitude(55.765);
		tverskaya.setLongitude(37.605);
		ShadowLocationManager lm = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, tverskaya);
		// from an offer page, whose neighbours ask for their own merchants at the same time
		openOffer("Gourmet dinner for two"); // honoured by Pizza Roma and Coffee Point
		// Any positive count means the offer's shops have come.
		Host.until("the offer's shops", () -> text(R.id.offer_details_usage_counter).matches("[1-9]\\d*"));
		shown(main.getWindow().getDecorView(), R.id.offer_details_usage_row).performClick();
		ListView merchants = list(MerchantListFragment.class);
		Host.until("where to use", () -> rows(merchants).size() == 2);
		// a row that showed one merchant's distance and is bound to the other shows none of it
		View row = merchants.getAdapter().getView(0, null, merchants);
		// The row built for item 0 gets its distance later. Rebound to item 1, whose distance is
		// not yet known, its distance text must be emptied.
		Host.until("the distance", () -> Host.text(row, R.id.merchant_row_distance).length() > 0);
		merchants.getAdapter().getView(1, row, merchants);
		assertEquals("", Host.text(row, R.id.merchant_row_distance));
		assertTrue(rows(merchants).toString(), rows(merchants).toString().contains("Pizza Roma"));
		// A fresh row, so the distance is not left over from the rebinding above.
		View pizza = merchants.getAdapter().getView(rowIndex(merchants, "Pizza Roma") + merchants.getHeaderViewsCount(), null, merchants);
		Host.until("the distance to the nearest shop", () -> Host.text(pizza, R.id.merchant_row_distance).equals("0 m"));
		click(merchants, rowIndex(merchants, "Coffee Point"));
		Host.until("the merchant's shops with phones and schedules", () -> content() instanceof ShopLinearListFragment
				&& content().getView() != null && Host.texts(content().getView()).contains("Mon-Fri 07:00-21:00"));
		String shops = Host.texts(content().getView());
		// Shop rows show address, a landmark note, phone and schedule; the distance is in
		// kilometres with one decimal.
		assertTrue(shops, shops.contains("Lubyanka sq. 1, Moscow") && shops.contains("Metro exit 3") && shops.contains("+74951110021"));
		assertTrue("1.4 km from Tverskaya: " + shops, shops.contains("1.4 km"));
		assertFalse("only Coffee Point's shops", shops.contains("Tverskaya"));
		// the same shops shown again
		ViewGroup rowsShown = (ViewGroup) content().getView().findViewById(R.id.shop_linear_list_view);
		// The Shop objects are read from the row tags and passed back unchanged; the rows must
		// still show phones and schedules after the update.
		ArrayList<Shop> same = new ArrayList<Shop>();
		for (int i = 0; i < rowsShown.getChildCount(); i++) {
			same.add((Shop) rowsShown.getChildAt(i).getTag());
		}
		((ShopLinearListFragment) content()).updateShopList(same);
		Host.until("the phones and schedules again", () -> Host.texts(content().getView()).contains("Mon-Fri 07:00-21:00"));

		// from a coupon of it
		ApiServer.setBalance("79161234567", "10000.00");
		// The balance is raised so offer 4, refused for points in j16, can be bought.
		coupons(4);
		openMyCoupon("Gourmet dinner for two");
		View usage = main.findViewById(R.id.certificate_details_usage_row);
		Host.until("the coupon's merchants", usage::isEnabled);
		usage.performClick();
		ListView fromCoupon = list(MerchantListFragment.class);
		Host.until("where to use the coupon", () -> rows(fromCoupon).size() == 2);
	}

	@Test
	public void j20_shopsOnTheMap() throws Exception {
		coupons(1);
		openMyCoupon("20% off any pizza");
		Host.until("the coupon's shops", () -> "3".equals(text(R.id.certificate_details_usage_counter)));
		main.findViewById(R.id.certificate_details_map).performClick();
		// The map is requested for a result. The test builds OSMActivity from that intent and
		// later hands its result back to main.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<OSMActivity> shown = Robolectric.buildActivity(OSMActivity.class, request).setup();
		OSMActivity osm = shown.get();
		MapView map = (MapView) osm.findViewById(R.id.map_osm);
		draw(map);
		shown.windowFocusChanged(true); // after the first frame, as on a device
		// the user zooms in, a dialog comes and goes: the map stays as the user left it
		int fit = map.getZoomLevel();
		// fit is the zoom the map chose to show every marker.
		map.getController().setZoom(fit + 1);
		shown.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(fit + 1, map.getZoomLevel());
		// Back at the fitting zoom before the tap, where one marker stands apart from the
		// overlapping ones.
		map.getController().setZoom(fit);
		ItemizedOverlayWithBubble<?> markers = (ItemizedOverlayWithBubble<?>) map.getOverlays().get(0);
		assertEquals("one marker a shop", 3, markers.size());
		// the Moscow markers overlap at the zoom that fits all three; Saint Petersburg stands apart
		ExtendedOverlayItem nevsky = marker(markers, "Pizza Roma Nevsky");
		// Latitude is stored in millionths of a degree; dividing by 1e6 with a 0.001 tolerance
		// checks which shop this marker is.
		assertEquals(59.933, nevsky.getPoint().getLatitudeE6() / 1e6, 0.001);

		tapMarker(map, markers, nevsky);
		map.findViewById(R.id.bubble_moreinfo).performClick();
		// More info finishes the map with a result; receiveResult passes it to main as the system
		// would.
		assertTrue(osm.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(osm).getResultCode(), shadowOf(osm).getResultIntent());
		Host.until("the shop", () -> content() instanceof ShopLinearListFragment && content().getView() != null
				&& Host.texts(content().getView()).contains("Nevsky pr. 50, Saint Petersburg"));
		// Only the tapped shop is listed, not the merchant's other shops.
		assertFalse(Host.texts(content().getView()), Host.texts(content().getView()).contains("Tverskaya"));
	}

	// ------------------------------------------------------------------ the user's hands and eyes

	/** The user leaves the app until the requests made so far are answered, then comes back. */
	private void awayUntilAnswered() throws Exception {
		controller.pause();
		// The wait is for the request threads; pump then runs what they posted before the screen
		// resumes.
		Host.until("the answers", () -> answered());
		Host.pump();
		controller.resume();
	}

	/** No request or image download of the app is running (their threads keep the default names). */
	private static boolean answered() {
		// Threads with the JVM's default "Thread-" name prefix count as app work. Any such thread
		// alive in the JVM delays the result, whoever started it.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"));
	}

	/** My coupons from the menu, then a tap on the only coupon. */
	private void openMyCoupon(String description) throws Exception {
		Host.menu(main, R.string.menu_my_certificates);
		ListView list = list(CertificateListFragment.class);
		Host.until("my coupon", () -> rows(list).size() == 1);
		click(list, 0);
		Host.until("the coupon", () -> content() instanceof CertificateDetailsFragment
				&& description.equals(text(R.id.certificate_details_short_description)));
	}

	private static ExtendedOverlayItem marker(ItemizedOverlayWithBubble<?> markers, String title) {
		for (int i = 0; i < markers.size(); i++) {
			if (markers.getItem(i).getTitle().equals(title)) {
				return (ExtendedOverlayItem) markers.getItem(i);
			}
		}
		// A missing title fails the test, naming the title asked for.
		throw new AssertionError("no marker " + title);
	}

	/** A frame of the map as the screen draws it (Robolectric draws nothing by itself). */
	private static void draw(MapView map) {
		// The bitmap takes the map's laid-out size, so the map must already have a non-zero width
		// and height.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A single tap on the middle of the marker, as the map passes it to its overlays. */
	private static void tapMarker(MapView map, ItemizedOverlayWithBubble<?> markers, ExtendedOverlayItem item) {
		// The map is drawn again so the projection used below matches what is on screen.
		draw(map);
		Point p = map.getProjection().toPixels(item.getPoint(), null);
		// An ACTION_UP at the projected point, raised by half the marker bounds' height; the
		// overlay must report the tap as handled.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - item.getMarker(0).getBounds().height() / 2, 0);
		assertTrue("the tap hits the marker", markers.onSingleTapConfirmed(tap, map));
	}

	/** Coupons got earlier with the app's own request (NS 121), as J16 gets them. */
	private static void coupons(int... offers) throws Exception {
		for (int offer : offers) {
			// Counting owned coupons before each request lets the wait end on exactly one more,
			// one offer at a time. The helper gets null as its first argument.
			int owned = ApiServer.couponIds("79161234567").size();
			NetworkServiceHelper.getInstance(Host.app()).buyCertificate(null, offer);
			Host.until("coupon", () -> ApiServer.couponIds("79161234567").size() == owned + 1);
		}
	}

	/** The coupon filter from the options menu: 0 current, 1 used, 2 expired. */
	private void filter(int which) {
		// The settings item opens a list dialog whose item positions are the filters.
		shadowOf(main).clickMenuItem(R.id.menu_settings_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Host.pump();
	}

	/** Offers from the menu, then a tap on the offer's row: the pager of offers. */
	private ViewPager openOffer(String description) throws Exception {
		Host.menu(main, R.string.menu_offers);
		ListView list = list(OfferListFilteredFragment.class);
		// Expects four offers; a list of any other size never satisfies the wait and fails after
		// 30 s.
		Host.until("offers", () -> rows(list).size() == 4);
		click(list, rowIndex(list, description));
		Host.until("offer pages", () -> content() instanceof OfferPagesFragment && content().getView() != null);
		ViewGroup root = (ViewGroup) content().getView().findViewById(R.id.offer_page_root);
		// The pager is the last child of offer_page_root.
		ViewPager pager = (ViewPager) root.getChildAt(root.getChildCount() - 1);
		// Waits until the pager's current page is the offer that was tapped.
		Host.until("the offer", () -> page(pager) != null && ((TextView) page(pager).findViewById(R.id.offer_details_short_description))
				.getText().toString().equals(description));
		return pager;
	}

	private static int rowIndexOf(ViewPager pager, int offerId) throws Exception {
		// offerList is private to OfferPagerAdapter, so it is read by reflection; pager positions
		// follow its order.
		java.lang.reflect.Field f = OfferPagerAdapter.class.getDeclaredField("offerList");
		f.setAccessible(true);
		List<?> offers = (List<?>) f.get(pager.getAdapter());
		for (int i = 0; i < offers.size(); i++) {
			if (((com.dm.dmbook5.model.Offer) offers.get(i)).id == offerId) {
				return i;
			}
		}
		throw new AssertionError("no offer " + offerId);
	}

	/** The view of the page the pager shows. */
	private static View page(ViewPager pager) {
		// Gives the fragment for a position, and null while none is built; null is then returned
		// instead of a view.
		Fragment f = ((OfferPagerAdapter) pager.getAdapter()).getCurrentItemWithBottomBar(pager.getCurrentItem());
		return f == null ? null : f.getView();
	}

	/** Opens the categories panel and taps the group, then its child; "all" when group is null. */
	private void category(String group, String child) throws Exception {
		main.findViewById(R.id.offer_header_by_categories_section).performClick();
		Host.until("categories", () -> main.findViewById(R.id.offer_catalog_listview) != null
				&& ((ExpandableListView) main.findViewById(R.id.offer_catalog_listview)).getExpandableListAdapter() != null);
		ExpandableListView ev = (ExpandableListView) main.findViewById(R.id.offer_catalog_listview);
		assertFalse("'new' has no listener in Offers", main.findViewById(R.id.categories_header_new_item).isShown());
		if (group == null) {
			main.findViewById(R.id.categories_header_all_item).performClick();
		} else {
			ExpandableListAdapter a = ev.getExpandableListAdapter();
			int g = 0;
			// Group and child are found by the texts of views the adapter builds for them, not by
			// their data.
			while (!Host.texts(a.getGroupView(g, false, null, ev)).contains(group)) {
				g++;
			}
			// Flat positions count visible group and child rows, so the packed group position is
			// converted before the tap.
			tap(ev, ev.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)));
			int c = 0;
			while (!Host.texts(a.getChildView(g, c, false, null, ev)).contains(child)) {
				c++;
			}
			// A child has a flat position only once its group is expanded, so it is tapped after
			// the group.
			tap(ev, ev.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
		}
		Host.pump();
	}

	private static void tap(ListView lv, int p) {
		// Builds the row view and passes it with the position and the adapter's id, as a real tap
		// would; pump then runs what follows.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
		Host.pump();
	}

	/** The text of the view with this id that is on the screen. */
	private String text(int id) {
		TextView v = (TextView) shown(main.getWindow().getDecorView(), id);
		return v == null ? "" : v.getText().toString();
	}

	private static View shown(View v, int id) {
		// Hidden views and everything under them are skipped, so only an id that is on screen is
		// found.
		if (!v.isShown()) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private ListView list(Class<? extends Fragment> type) throws Exception {
		// Waits until content_frame holds this fragment type with a view; the ListView is then
		// looked up in that view.
		Host.until(type.getSimpleName(), () -> type.isInstance(content()) && content().getView() != null);
		return (ListView) content().getView().findViewById(android.R.id.list);
	}

	/** The texts of the list's data rows (headers and footers left out), as the rows show them. */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		if (lv.getAdapter() == null || lv.getVisibility() != View.VISIBLE) {
			return out;
		}
		int footers = lv.getFooterViewsCount();
		// Headers come before and footers after the data rows, so index 0 of the result is the
		// first data row.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - footers; i++) {
			out.add(Host.texts(lv.getAdapter().getView(i, null, lv)));
		}
		return out;
	}

	private static int rowIndex(ListView lv, String text) {
		List<String> r = rows(lv);
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i).contains(text)) {
				return i;
			}
		}
		// Fails with the rows that were read, to show what was on screen.
		throw new AssertionError(text + " not in " + r);
	}

	/** A tap on data row i. */
	private static void click(ListView lv, int i) {
		// i counts data rows; adding the header count makes it an adapter position.
		tap(lv, i + lv.getHeaderViewsCount());
	}
}
