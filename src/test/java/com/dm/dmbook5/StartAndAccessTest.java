/*
 * Robolectric tests that drive the app's start and access screens the way a user would. They cover
 * the first-run tour, start-up routing to the brand advert, registration by phone with consent,
 * city search and captcha, log-in by phone or card number, recovery links, SMS password autofill,
 * the help and about pages, and the store update prompt. Each test starts screens through
 * Robolectric, taps their views and hands control to Host, which pumps queued work and the
 * in-process ApiServer until a condition holds. The private helpers at the end chain these steps
 * so that several tests can reuse one flow: welcome, register, choose a city, confirm the number.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dm.dmbook5.activity.AdvertActivity;
import com.dm.dmbook5.activity.CitySearchActivity;
import com.dm.dmbook5.activity.LoginActivity;
import com.dm.dmbook5.activity.LoginByPhoneActivity;
import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.activity.RegistrationActivity;
import com.dm.dmbook5.activity.TourActivity;
import com.dm.dmbook5.activity.WelcomeActivity;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbLocationHelper;
import com.dm.dmbook5.fragment.MenuFragment;
import com.dm.dmbook5.model.Captcha;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.ui.dialogs.CaptchaDialog;
import com.dm.dmbook5.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

/** Start and access: the tour, start-up routing, registration, log-in, recovery and the SMS autofill. */
@RunWith(DmTestRunner.class)
public class StartAndAccessTest {

	/**
	 * Runs before every test, so each test starts from whatever state Host.boot sets up instead of
	 * carrying over sessions, flags or server data from an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	/**
	 * The intent the system would use to launch the app from the home screen. Tests that start
	 * TourActivity with it exercise the real start-up routing instead of opening a screen
	 * directly.
	 */
	private static Intent launcher() {
		return Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
	}

	@Test
	public void j01_firstRunTour() throws Exception {
		// Robolectric setup() runs create, start and resume, so the tour's pager and adapter are
		// ready when the next lines read them.
		TourActivity tour = Robolectric.buildActivity(TourActivity.class, launcher()).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_pager);
		// Six tour pages, indexed 0 to 5. Only the last page shows the final text; the first
		// page's final text must be GONE.
		assertEquals(6, pager.getAdapter().getCount());
		View firstPage = pager.getChildAt(0);
		assertEquals(tour.getString(R.string.tour_1_text), Host.text(firstPage, R.id.tour_page_text));
		assertEquals(View.GONE, firstPage.findViewById(R.id.tour_page_final_text).getVisibility());
		// Index 5 is the sixth and last page. Jumping without smooth scroll and then pumping lets
		// the pager lay out that page before it is looked up.
		pager.setCurrentItem(5, false);
		Host.pump();
		// The pager's child order need not match page order, so the page is found by its text
		// rather than by a child index.
		View lastPage = pageShowing(pager, tour.getString(R.string.tour_6_text));
		assertEquals(View.VISIBLE, lastPage.findViewById(R.id.tour_page_final_text).getVisibility());

		// Leaving the tour must finish it and open the welcome screen. The second launch below
		// shows the tour was marked as seen.
		tour.findViewById(R.id.tour_exit).performClick();
		assertTrue(tour.isFinishing());
		Host.next(WelcomeActivity.class);

		// the next launch skips the tour
		TourActivity again = Robolectric.buildActivity(TourActivity.class, launcher()).setup().get();
		// On a later launch the tour finishes at once and forwards to welcome, whose register
		// button must be visible because nobody is signed in.
		assertTrue(again.isFinishing());
		WelcomeActivity welcome = Host.next(WelcomeActivity.class);
		assertFalse(welcome.isFinishing());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.prl_btn_reg).getVisibility());
	}

	/**
	 * Searches the pager's current child views for the one whose tour text matches. It fails the
	 * test with an AssertionError when no child shows that text, for example when the target page
	 * has not been laid out yet.
	 */
	private static View pageShowing(ViewPager pager, String text) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Host.text(pager.getChildAt(i), R.id.tour_page_text).equals(text)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page with " + text);
	}

	@Test
	public void j02_startUpRoutingAndBrandAdvert() throws Exception {
		// Tour already seen and a stored session, so the launch must skip the tour and pass
		// through welcome, which finishes, straight to the advert.
		DmApplication.setTourShown(Host.app());
		Host.signIn("79161234567", "secret1");
		Robolectric.buildActivity(TourActivity.class, launcher()).setup();
		WelcomeActivity welcome = Host.next(WelcomeActivity.class);
		assertTrue(welcome.isFinishing());
		AdvertActivity advert = Host.next(AdvertActivity.class);
		// The greeting text and image are loaded asynchronously, so the test waits for non-empty
		// text before asserting the exact greeting and a non-null bitmap.
		Host.until("brand greeting", () -> Host.text(advert, R.id.advert_text).length() > 0);
		assertEquals("Welcome to Pizza Roma!", Host.text(advert, R.id.advert_text));
		assertNotNull(((BitmapDrawable) ((ImageView) advert.findViewById(R.id.advert_image)).getDrawable()).getBitmap());
		assertFalse(advert.isFinishing());
		// The advert must still be open before the delay and finished after 2100 ms on the host
		// clock, handing over to the main screen.
		Host.later(2100);
		assertTrue(advert.isFinishing());
		Host.next(MainActivity.class);
	}

	@Test
	public void j03_registerWithPhoneNumber() throws Exception {
		// The first half checks validation in the order the screen applies it: the legal consent
		// checkbox first, then the required fields, then the server's own check of the number.
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.prl_btn_reg).performClick();
		RegistrationActivity reg = Host.next(RegistrationActivity.class);
		Host.until("phone prefixes", () -> reg.findViewById(R.id.reg_phone_prefix_spinner).isEnabled());
		// The consent box is still unchecked, so the tap must show the legal message instead of
		// sending anything.
		reg.findViewById(R.id.reg_button_registration).performClick();
		assertEquals(reg.getString(R.string.req_legal_message), Host.alert());
		((CheckBox) reg.findViewById(R.id.reg_legal_checkbox)).setChecked(true);
		reg.findViewById(R.id.reg_button_registration).performClick();
		// With consent but no city or number, the fields message comes next.
		assertEquals(reg.getString(R.string.req_fields_message), Host.alert());
		chooseCityByWord(reg, "Podol");
		assertEquals("Podolsk", Host.text(reg, R.id.registration_serach_city_edit));

		// "12" typed after the +7 prefix makes the confirm dialog title end with "+7 12". The
		// server refuses it, and the register button must be usable again afterwards.
		type(reg, R.id.reg_phone_input, "12");
		confirmNumber(reg, "+7 12");
		Host.until("the server's refusal", () -> "Enter a valid phone number.".equals(Host.alert()));
		assertTrue(reg.findViewById(R.id.reg_button_registration).isEnabled());

		type(reg, R.id.reg_phone_input, "9105550001");
		confirmNumber(reg, "+7 9105550001");
		Host.until("the login screen", () -> reg.isFinishing());
		LoginByPhoneActivity login = Host.next(LoginByPhoneActivity.class);
		assertEquals(login.getString(R.string.registaration_send_code_message), Host.alert());
		// The stored SMS is looked up by 79105550001, the prefix digit and the number without "+".
		// Its text starts with the login 89105550001 followed by a slash and the password.
		assertTrue(ApiServer.lastSms("79105550001").startsWith("DM Book login and password: 89105550001/"));

		// the SMS did not come: the same number again, now the server asks for the code in a picture
		RegistrationActivity again = register(welcome, "Podol", "9105550001");
		CaptchaDialog captcha = await("the captcha", () -> captcha(again));
		answer(captcha, "wrong");
		Host.until("the refusal", () -> "Wrong code from the picture, try again.".equals(Host.alert()));
		confirmNumber(again, "+7 9105550001");
		// The refused answer leads to a new request and a new dialog. Comparing object identity
		// with the first dialog makes the wait end only when a different dialog is showing.
		CaptchaDialog second = await("another captcha", () -> captcha(again) != captcha ? captcha(again) : null);
		Host.until("the picture", () -> captchaImage(second) != null);
		// the phone is turned: the new screen has the form and the prefixes, and the answer goes on from it
		again.recreate();
		Host.pump();
		RegistrationActivity turned = (RegistrationActivity) second.getActivity();
		Host.until("phone prefixes", () -> ((Spinner) turned.findViewById(R.id.reg_phone_prefix_spinner)).getSelectedItem() != null);
		// The correct answer comes from ApiServer for the captcha id the dialog holds, and
		// submitting it from the recreated screen must still complete registration.
		answer(second, ApiServer.captchaAnswer(captchaId(second)));
		Host.until("the login screen", () -> turned.isFinishing());
		Host.next(LoginByPhoneActivity.class);
	}

	@Test
	public void j04_chooseCityByWordAndByLocation() throws Exception {
		// A network-provider fix at 59.95, 30.30 is set as the last known location before the
		// screen opens. Registration must then fill its city field with Saint Petersburg without
		// any typing.
		Location spb = new Location(LocationManager.NETWORK_PROVIDER);
		spb.setLatitude(59.95);
		spb.setLongitude(30.30);
		ShadowLocationManager lm = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, spb);

		welcome().findViewById(R.id.prl_btn_reg).performClick();
		RegistrationActivity reg = Host.next(RegistrationActivity.class);
		Host.until("the city found by location",
				() -> Host.text(reg, R.id.registration_serach_city_edit).equals("Saint Petersburg"));

		reg.findViewById(R.id.registration_serach_city_edit).performClick();
		CitySearchActivity search = Host.next(CitySearchActivity.class);
		ListView list = (ListView) search.findViewById(R.id.city_search_list);
		// Before anything is typed, the search list shows the four cities nearest the location,
		// with Saint Petersburg in row 0.
		Host.until("the nearest cities", () -> list.getAdapter().getCount() == 4);
		// getView with a null convertView builds a fresh row, so its text1 can be read without the
		// list being laid out.
		assertEquals("Saint Petersburg", Host.text(list.getAdapter().getView(0, null, list), android.R.id.text1));
		// A word that matches nothing must show the no-results view. The geo button must hide it
		// again and bring back the nearest list, where row 1 is Moscow.
		type(search, R.id.city_search_input, "Atlantis");
		Host.until("no results", () -> search.findViewById(R.id.city_search_no_results).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.city_search_button_geo).performClick();
		Host.until("the nearest cities again", () -> search.findViewById(R.id.city_search_no_results).getVisibility() == View.GONE);
		assertEquals("Moscow", Host.text(list.getAdapter().getView(1, null, list), android.R.id.text1));
		chooseCity(search, 1);
		// The search screen was started for a result, so its choice only reaches the registration
		// form once returnResult delivers it.
		returnResult(reg, search);
		assertEquals("Moscow", Host.text(reg, R.id.registration_serach_city_edit));
	}

	@Test
	public void j05_logInByPhoneAndSmsPassword() throws Exception {
		welcome().findViewById(R.id.prl_btn_enter).performClick();
		LoginByPhoneActivity login = Host.next(LoginByPhoneActivity.class);
		Host.until("phone prefixes", () -> login.findViewById(R.id.login_phone_prefix_spinner).isEnabled());
		// A wrong password first gives a plain refusal whose text ends in a newline.
		type(login, R.id.login_din, "9161234567");
		type(login, R.id.login_pass, "wrong");
		login.findViewById(R.id.login_enter).performClick();
		Host.until("the refusal", () -> "Wrong login or password.\n".equals(Host.alert()));

		// after a failure the server asks for the code in a picture
		type(login, R.id.login_pass, "secret1");
		login.findViewById(R.id.login_enter).performClick();
		Host.until("the captcha", () -> login.findViewById(R.id.captcha_holder).getVisibility() == View.VISIBLE);
		assertEquals("Enter the code from the picture.", Host.alert());
		// The captcha ImageView's tag holds the image URL. The regex keeps the part between
		// "/captcha/" and ".png", so ".../captcha/abc.png" gives the id "abc".
		String url = (String) login.findViewById(R.id.login_captcha).getTag();
		type(login, R.id.login_captcha_input, ApiServer.captchaAnswer(url.replaceAll(".*/captcha/(.*)\\.png", "$1")));
		login.findViewById(R.id.login_enter).performClick();
		Host.until("the session", () -> login.isFinishing());
		// Log-in by phone stores session login 100001, the same account j06 signs into by number.
		assertEquals("100001", new DbHelper(login).getSession().login);
		Host.next(AdvertActivity.class);

		// the prefixes come while the user reads the SMS in another app: back on the screen they show
		welcome().findViewById(R.id.prl_btn_enter).performClick();
		// The screen is set up and then paused, as if the user switched to the SMS app while its
		// prefix request was in flight.
		ActivityController<LoginByPhoneActivity> away = Robolectric.buildActivity(LoginByPhoneActivity.class, Host.lastStarted()).setup().pause();
		Intent request;
		// Drains the started services until the request whose action extra is 140 is found.
		// Earlier requests are skipped, so the loop relies on that request having been started.
		while ((request = shadowOf(Host.app()).getNextStartedService()).getIntExtra(NetworkService.EXTRA_ACTION, 0) != 140) {
		}
		((ResultReceiver) request.getParcelableExtra(NetworkService.SERVICE_CALLBACK)).send(140, new Bundle());
		Host.pump();
		away.resume();
		Host.pump();
		assertTrue(away.get().findViewById(R.id.login_phone_prefix_spinner).isEnabled());
	}

	@Test
	public void j06_logInByDinOrPromo() throws Exception {
		welcome().findViewById(R.id.welcome_login_by_promo).performClick();
		LoginActivity login = Host.next(LoginActivity.class);
		login.findViewById(R.id.login_enter).performClick();
		// An empty form is refused locally with a message ending in a newline, before any log-in
		// request.
		Host.until("the refusal", () -> "Enter your phone number or card number.\n".equals(Host.alert()));
		type(login, R.id.login_din, "100001");
		type(login, R.id.login_pass, "secret1");
		login.findViewById(R.id.login_enter).performClick();
		Host.until("the session", () -> login.isFinishing());
		assertEquals("100001", new DbHelper(login).getSession().login);
		Host.next(AdvertActivity.class);
	}

	@Test
	public void j07_recoverAccess() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.prl_btn_enter).performClick();
		Host.next(LoginByPhoneActivity.class).findViewById(R.id.login_recover_account).performClick();
		Intent browser = Host.started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Both log-in screens must open the same recovery page in a browser, identified by the
		// path the URL ends with.
		assertTrue(browser.getDataString().endsWith("/web/recover/"));

		welcome.findViewById(R.id.welcome_login_by_promo).performClick();
		Host.next(LoginActivity.class).findViewById(R.id.login_recover_account).performClick();
		browser = Host.started();
		assertTrue(browser.getDataString().endsWith("/web/recover/"));
	}

	@Test
	public void j08_smsPasswordFilledIn() throws Exception {
		// Registration sends an SMS whose text is "...login/password". Feeding it back as an
		// SMS_RECEIVED broadcast must fill the phone field and the password field on the log-in
		// screen.
		RegistrationActivity reg = register(welcome(), "Mosc", "9105550002");
		Host.until("the login screen", () -> reg.isFinishing());
		LoginByPhoneActivity login = Host.next(LoginByPhoneActivity.class);
		Host.until("phone prefixes", () -> login.findViewById(R.id.login_phone_prefix_spinner).isEnabled());
		String sms = ApiServer.lastSms("79105550002");
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		received.putExtra("pdus", new Object[] { Host.smsPdu("+79001234567", sms) });
		Host.app().sendBroadcast(received);
		// The phone field holds 9105550002 without the prefix, and the password is everything
		// after the first slash, so ".../abc" fills "abc".
		Host.until("the filled fields", () -> Host.text(login, R.id.login_din).equals("9105550002"));
		assertEquals(sms.substring(sms.indexOf('/') + 1), Host.text(login, R.id.login_pass));
		login.findViewById(R.id.login_enter).performClick();
		Host.until("the session", () -> login.isFinishing());
		Host.next(AdvertActivity.class);
	}

	@Test
	@Config(qualifiers = "ru-rRU")
	public void j09_faqTermsAndSupportMail() throws Exception {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.welcome_howto_label).performClick();
		assertEquals(ApiServer.start() + "/web/faq/", Host.started().getDataString());

		welcome.findViewById(R.id.prl_btn_reg).performClick();
		RegistrationActivity reg = Host.next(RegistrationActivity.class);
		// The legal link is only tapped once the country list is in the location database, so the
		// registration screen has finished loading.
		Host.until("the countries", () -> !Utils.isEmpty(new DbLocationHelper().getCountryList()));
		reg.findViewById(R.id.registration_read_legals).performClick();
		assertEquals(ApiServer.start() + "/web/legal/", Host.started().getDataString());

		Host.signIn("79161234567", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until("the profile", () -> Host.text(main, R.id.card_din).length() > 0);
		ListView submenu = submenu(main);
		// In the description submenu, position 1 opens the FAQ, 2 the legal page, and 3 a chooser
		// wrapping a mailto intent for support.
		submenu.performItemClick(null, 1, 1);
		assertEquals(ApiServer.start() + "/web/faq/", Host.started().getDataString());
		submenu.performItemClick(null, 2, 2);
		assertEquals(ApiServer.start() + "/web/legal/", Host.started().getDataString());
		submenu.performItemClick(null, 3, 3);
		Intent chooser = Host.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@dmbook.example", mail.getDataString());
	}

	@Test
	@Config(qualifiers = "ru-rRU")
	public void j39_howItWorksVideoAndAbout() throws Exception {
		Host.signIn("79161234567", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView submenu = submenu(main);
		submenu.performItemClick(null, 0, 0);
		Host.pump();
		Host.until("the description", () -> Host.text(main, R.id.how_to_text).equals("Show the card, get the discount."));
		assertEquals("How it works", Host.text(main, R.id.how_to_title));
		// Only one of the two video controls is expected to be visible, so the probe returns
		// whichever is shown and keeps waiting while neither is.
		View video = await("the video link", () -> main.findViewById(R.id.how_to_play).isShown() ? main.findViewById(R.id.how_to_play)
				: main.findViewById(R.id.how_to_button).isShown() ? main.findViewById(R.id.how_to_button) : null);
		video.performClick();
		assertEquals("http://www.youtube.com/v/dmhowto001", Host.started().getDataString());

		submenu.performItemClick(null, 4, 4);
		Host.pump();
		assertEquals(main.getString(R.string.app_name) + " 1.0 ", Host.text(main, R.id.about_version));
	}

	@Test
	public void j40_updateCheckOnMainScreen() throws Exception {
		// A store version newer than the app's makes the main screen offer an update. The positive
		// button must open the store page for com.dm.dmbook5.
		ApiServer.setStoreVersion("2.0");
		Host.signIn("79161234567", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog update = await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.update_available), String.valueOf(shadowOf(update).getTitle()));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertEquals("market://details?id=com.dm.dmbook5", Host.started().getDataString());

		// reset clears the latest dialog. After a second main screen loads the card and one second
		// of wall-clock time passes, no new update dialog may appear, so the offer is made only
		// once.
		ShadowAlertDialog.reset();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until("the card", () -> Host.text(next, R.id.card_din).length() > 0);
		long end = System.currentTimeMillis() + 1000;
		Host.until("a second", () -> System.currentTimeMillis() > end);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// ------------------------------------------------------------------ the user's steps

	private interface Probe<T> {
		T get() throws Exception;
	}

	/** Runs the host until the probe gives a value, and returns it. */
	@SuppressWarnings("unchecked")
	private static <T> T await(String what, Probe<T> probe) throws Exception {
		Object[] found = new Object[1];
		Host.until(what, () -> (found[0] = probe.get()) != null);
		return (T) found[0];
	}

	private static WelcomeActivity welcome() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps "register", checks the number in the confirm dialog and confirms it. */
	private static void confirmNumber(RegistrationActivity reg, String number) {
		reg.findViewById(R.id.reg_button_registration).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(confirm).getTitle()).endsWith("\n" + number));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
	}

	/** Taps the city field, types a word in the city search, taps the first city and confirms it. */
	private static void chooseCityByWord(RegistrationActivity reg, String word) throws Exception {
		reg.findViewById(R.id.registration_serach_city_edit).performClick();
		CitySearchActivity search = Host.next(CitySearchActivity.class);
		type(search, R.id.city_search_input, word);
		ListView list = (ListView) search.findViewById(R.id.city_search_list);
		Host.until("cities", () -> list.getAdapter().getCount() > 0);
		chooseCity(search, 0);
		returnResult(reg, search);
	}

	/**
	 * The row view is passed to performItemClick so the list's click handler sees a real view. The
	 * tap opens a confirm dialog, and after its positive button the search screen must finish.
	 */
	private static void chooseCity(CitySearchActivity search, int row) {
		ListView list = (ListView) search.findViewById(R.id.city_search_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertTrue(search.isFinishing());
	}

	/** What the system does when a screen started for a result finishes: the caller gets the result. */
	private static void returnResult(Activity caller, Activity callee) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Welcome, "register": consent, city by word, phone number, confirmed. */
	private static RegistrationActivity register(WelcomeActivity welcome, String cityWord, String phone) throws Exception {
		welcome.findViewById(R.id.prl_btn_reg).performClick();
		RegistrationActivity reg = Host.next(RegistrationActivity.class);
		Host.until("phone prefixes", () -> reg.findViewById(R.id.reg_phone_prefix_spinner).isEnabled());
		((CheckBox) reg.findViewById(R.id.reg_legal_checkbox)).setChecked(true);
		chooseCityByWord(reg, cityWord);
		type(reg, R.id.reg_phone_input, phone);
		confirmNumber(reg, "+7 " + phone);
		return reg;
	}

	/** The captcha dialog the registration screen shows, or null. */
	private static CaptchaDialog captcha(RegistrationActivity reg) {
		CaptchaDialog d = (CaptchaDialog) reg.getSupportFragmentManager().findFragmentByTag(CaptchaDialog.TAG);
		return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
	}

	/** The id of the captcha a dialog shows (the user reads its picture: ApiServer.captchaAnswer). */
	private static String captchaId(CaptchaDialog d) throws Exception {
		Field f = CaptchaDialog.class.getDeclaredField("captcha");
		f.setAccessible(true);
		return ((Captcha) f.get(d)).id;
	}

	/**
	 * Returns null while the image view has no drawable or holds something other than a
	 * BitmapDrawable, which lets callers wait for the picture to load.
	 */
	private static Bitmap captchaImage(CaptchaDialog d) {
		Drawable image = ((ImageView) d.getView().findViewById(R.id.dialog_captcha_image)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	private static void answer(CaptchaDialog d, String text) {
		((EditText) d.getView().findViewById(R.id.dialog_captcha_response_input)).setText(text);
		d.getView().findViewById(R.id.dialog_captcha_ok).performClick();
	}

	/** Opens the description submenu of the sliding menu. */
	private static ListView submenu(MainActivity main) {
		MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		menu.getListView().performItemClick(null, 9, 9);
		return (ListView) menu.getView().findViewById(R.id.list_submenu);
	}
}
