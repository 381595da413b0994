/*
 * Robolectric tests that drive MainActivity through the card and account flows against the API
 * server named by the dmbook5.api.root property; ApiServer exposes that server's state for checks.
 * Each test runs Host.boot and signs in through signedIn, which keeps the ActivityController so
 * the test can pause, resume, recreate or send new intents. The tests then click, type and wait
 * with Host.until and Host.pump until the expected text, fragment or dialog appears. The static
 * helpers at the end go past the UI: answerLate delivers one queued request after its screen was
 * left, token rewrites the stored session, and status and login call the server directly.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.db.DbProfileHelper;
import com.dm.dmbook5.fragment.ChangePasswordFragment;
import com.dm.dmbook5.fragment.MerchantDetailsFragment;
import com.dm.dmbook5.fragment.OfferListFragment;
import com.dm.dmbook5.fragment.OfferSinglePageFragment;
import com.dm.dmbook5.fragment.ShopLinearListFragment;
import com.dm.dmbook5.fragment.ProfileFragment;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.utils.LocationHelper;
import com.google.android.gcm.GCMRegistrar;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Jobs of the home card and the account: J10, J11, J30-J38. */
@RunWith(DmTestRunner.class)
public class CardAndAccountTest {

	/**
	 * Set by signedIn. pause() uses it after each test, and tests use it to pause, resume,
	 * recreate or send a new intent to the same screen.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	@After
	public void pause() {
		// the next test's activity resumes as if this one had gone to the background
		if (controller != null) {
			controller.pause();
		}
	}

	@Test
	public void j10_showMyLoyaltyCard() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		// The card fields fill in after sign-in, so the test waits for the DIN text before
		// asserting on any field.
		Host.until("card din", () -> Host.text(main, R.id.card_din).length() > 0);
		assertEquals("100001", Host.text(main, R.id.card_din));
		assertEquals("Ivan", Host.text(main, R.id.card_name));
		assertEquals("Petrov", Host.text(main, R.id.card_lastname));
		assertEquals("Your card is valid for one year", Host.text(main, R.id.card_expiration_msg));
		Host.until("offer counter", () -> Host.text(main, R.id.card_offer_counter).length() > 0);
		// Checks only that the counter is a positive number, not an exact count.
		assertTrue(Integer.parseInt(Host.text(main, R.id.card_offer_counter)) > 0);
		ImageView code = (ImageView) main.findViewById(R.id.card_barcode);
		ImageView code128 = (ImageView) main.findViewById(R.id.barcod_ean128);
		Host.until("photo", () -> ((ImageView) main.findViewById(R.id.card_user_photo)).getDrawable() != null);

		// QR is shown first; taps cycle PDF417, then Code128 (rotated into its own view), then QR again
		assertTrue(main.findViewById(R.id.indicator1View).isEnabled());
		// The bitmap object is kept so the next assert can see that a different one replaced it.
		Bitmap qr = bitmap(code);
		assertNotNull(qr);
		click(main, R.id.card_barcode);
		assertTrue(main.findViewById(R.id.indicator2View).isEnabled());
		// A reference comparison: a new bitmap object is enough, and pixels are not compared.
		assertTrue(bitmap(code) != qr);
		click(main, R.id.card_barcode);
		assertTrue(main.findViewById(R.id.indicator3View).isEnabled());
		assertNotNull(bitmap(code128));
		// while Code128 shows, a tap on the photo only moves on to QR
		click(main, R.id.card_user_photo_holder);
		assertTrue(main.findViewById(R.id.indicator1View).isEnabled());
		// Moving on from Code128 clears the rotated view's drawable.
		assertEquals(null, bitmap(code128));
		// With QR now showing, this second tap on the photo opens the profile.
		click(main, R.id.card_user_photo_holder);
		Host.pump();
		assertTrue(content(main) instanceof ProfileFragment);
	}

	@Test
	public void j11_lockedCardForcesProfileUntilFilled() throws Exception {
		MainActivity first = signedIn("79031112233", "secret2");
		Host.until("locked profile", () -> content(first) instanceof ProfileFragment && first.onLocked);
		// the phone is turned: the new screen is locked at once, and again when its card screen has asked the server
		MainActivity main = controller.recreate().get();
		Fragment restored = content(main);
		// Back does nothing while the card is locked: the restored fragment stays in place.
		main.onBackPressed();
		assertTrue(main.onLocked && content(main) == restored);
		// The new card screen's request then swaps the restored fragment for a fresh locked
		// profile.
		Host.until("locked again", () -> content(main) != restored && content(main) instanceof ProfileFragment && main.onLocked);
		assertEquals(View.VISIBLE, main.findViewById(R.id.profile_account_exit).getVisibility());
		main.onBackPressed();
		assertTrue(content(main) instanceof ProfileFragment);
		// a refused logout, answered while the app is in the background, is shown on its return
		String token = new DbHelper(main).getSession().token;
		// An unknown token makes the next server call fail, which gives the connection error
		// asserted after resume.
		token("gone");
		click(main, R.id.profile_account_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		controller.pause();
		// The queued request is answered while the activity is paused. null means its callback
		// threw nothing, and the error only appears once the activity resumes.
		assertNull(answerLate(135));
		controller.resume();
		Host.pump();
		assertEquals(main.getString(R.string.error_connection), Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The real token is restored so that the profile saves below are accepted.
		token(token);

		type(main, R.id.profile_first_name_input, "Olga");
		type(main, R.id.profile_last_name_input, "Sidorova");
		type(main, R.id.profile_zip, "190000");
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		// Waits on the database rather than the screen, because the stored profile confirms the
		// save.
		Host.until("names saved", () -> "Olga".equals(new DbProfileHelper().getProfile().firstName));
		Host.pump();
		// the e-mail is still missing: the card stays locked
		assertTrue(main.onLocked);

		click(main, R.id.profile_item_email);
		Host.until("e-mail screen", () -> main.findViewById(R.id.change_email_frame_init).isShown());
		type(main, R.id.change_email_init_input, "olga@example.com");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		Host.until("confirmation asked", () -> main.findViewById(R.id.change_email_need_confirm).isShown());
		// Confirms the pending address on the server side, as the link sent to it would.
		assertTrue(ApiServer.confirmEmail("79031112233"));
		main.onBackPressed();
		// After back, the test waits until the lock lifts and the card shows this account's DIN.
		Host.until("unlocked card", () -> !main.onLocked && Host.text(main, R.id.card_din).length() > 0);
		assertEquals("100002", Host.text(main, R.id.card_din));
	}

	@Test
	public void j30_myBalanceAndPoints() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_my_bill);
		Host.until("balance and points", () -> Host.text(main, R.id.bill_balance_text).length() > 0
				&& "Your points".equals(Host.text(main, R.id.bill_points_title)));
		// The balance is shown with two decimals.
		assertEquals("1000.00", Host.text(main, R.id.bill_balance_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bill_balance_title).getVisibility());
	}

	@Test
	public void j30_balanceArrivingWhileAway() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_my_bill);
		// Host.awayUntilResult is given the controller and the bill fragment, and the balance must
		// be on screen once it returns.
		Host.awayUntilResult(controller, content(main));
		assertEquals("1000.00", Host.text(main, R.id.bill_balance_text));
	}

	@Test
	public void j31_inviteAFriend() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_gift);
		Host.until("invite text and QR", () -> Host.text(main, R.id.invite_message).length() > 0
				&& bitmap((ImageView) main.findViewById(R.id.invite_barcode)) != null);
		assertEquals("Join DM Book and get discounts in hundreds of shops:", Host.text(main, R.id.invite_message));
		// Called before the click, so the activity that the click starts is the one read next.
		Host.lastStarted();
		click(main, R.id.invite_send_button);
		Intent send = Host.started();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the invite path with the user's code is checked, because the host part depends on
		// the server root.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/web/invite/IVAN100001/"));
	}

	@Test
	public void j32_editMyProfileWithPhotoFromCamera() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		Host.until("profile", () -> "Petrov".equals(Host.text(main, R.id.profile_last_name_input)));
		type(main, R.id.profile_last_name_input, "Petrovsky");

		// the photo: camera, then the crop activity the app starts, with the storage card out until the save
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(main, R.id.profile_user_photo_imageview);
		// Item 1 of the photo dialog picks the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The camera intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 600x600 JPEG is written at the camera's output path, so the crop step has a real image
		// to read.
		ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		Intent cropRequest = shadowOf(main).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), cropRequest.getComponent().getClassName());
		// The crop request asks for a 3:4 aspect.
		assertEquals(3, cropRequest.getIntExtra("aspectX", 0));
		assertEquals(4, cropRequest.getIntExtra("aspectY", 0));
		// The crop activity is really created, and its result code and intent are passed back to
		// main as the crop result.
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest).create().get();
		shadowOf(main).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Host.pump();

		// Storage is mounted again before the save. The stored profile must then have a photo URL
		// under /media/photos/ and the new last name.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		Host.until("saved with photo", () -> {
			Profile saved = new DbProfileHelper().getProfile();
			return saved != null && saved.photoUrlLarge.contains("/media/photos/") && "Petrovsky".equals(saved.lastName);
		});
	}

	@Test
	public void j32_profileWithoutGalleryPathStoredProfileOrSession() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		// a gallery picture the provider gives no file path for: nothing to crop
		click(main, R.id.profile_user_photo_imageview);
		// Item 0 picks the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A content Uri with no file path behind it starts no crop activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// no profile stored (its request failed): a city can still be picked
		DmApplication.getDB().delete(DbProfileHelper.TABLE_PROFILE, null, null);
		Host.menu(main, R.string.menu_profile);
		click(main, R.id.profile_item_city);
		Intent search = shadowOf(main).getNextStartedActivity();
		// The city search result carries id and name extras, and the name shows at once.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("id", 2).putExtra("name", "Kazan"));
		assertEquals("Kazan", Host.text(main, R.id.profile_city));
		click(main, R.id.profile_item_gender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// nor a session the server still takes: the e-mail screen asks for a first address
		token("gone");
		click(main, R.id.profile_item_email);
		Host.until("e-mail input", () -> main.findViewById(R.id.change_email_frame_init).isShown());
		main.onBackPressed();
		click(main, R.id.profile_item_phone);
		Host.until("phone input", () -> main.findViewById(R.id.change_phone_frame_new).isShown());
		main.onBackPressed();
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		// The save must end with no dialog still showing, whatever the server answered.
		Host.until("save answered", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void j33_changePassword() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		click(main, R.id.profile_item_password);
		assertTrue(content(main) instanceof ChangePasswordFragment);
		// the repeat differs: the server refuses, the screen says so and clears the fields
		type(main, R.id.change_pswd_current, "secret1");
		type(main, R.id.change_pswd_new, "newpass1");
		type(main, R.id.change_pswd_confirm, "newpass2");
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		Host.until("refusal", () -> !Host.alert().isEmpty());
		assertEquals("The new passwords do not match.", Host.alert());
		// After the refusal the current-password field is empty.
		assertEquals("", Host.text(main, R.id.change_pswd_current));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(main, R.id.change_pswd_current, "secret1");
		type(main, R.id.change_pswd_new, "newpass1");
		type(main, R.id.change_pswd_confirm, "newpass1");
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		Host.until("success", () -> !Host.alert().isEmpty());
		assertEquals(main.getString(R.string.password_changed_success), Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertTrue(content(main) instanceof ProfileFragment);
		// The server now answers the new password and the old one differently, with 1000 and 1001.
		assertEquals(1000, login("79161234567", "newpass1"));
		assertEquals(1001, login("79161234567", "secret1"));
	}

	@Test
	public void j34_changeOrCancelEmail() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		click(main, R.id.profile_item_email);
		Host.until("current e-mail", () -> "ivan@example.com".equals(Host.text(main, R.id.change_email_current)));
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		// the server refuses an address the user already has
		type(main, R.id.change_email_new_input, "ivan@example.com");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		Host.until("refusal", () -> !Host.alert().isEmpty());
		assertEquals("This is already your e-mail address.", Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		shadowOf(main).clickMenuItem(R.id.menu_edit);
		type(main, R.id.change_email_new_input, "ivan.p@example.com");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		Host.until("confirmation sent", () -> !Host.alert().isEmpty());
		assertEquals("A confirmation link was sent to ivan.p@example.com.", Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(main.findViewById(R.id.change_email_need_confirm).isShown());
		// While an address waits for confirmation, the input is disabled.
		assertFalse(main.findViewById(R.id.change_email_new_input).isEnabled());

		// the user cancels the pending address
		click(main, R.id.change_email_cancel_new);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the pending frame is hidden and no progress dialog is still showing.
		Host.until("pending address dropped", () -> !main.findViewById(R.id.change_email_frame_new).isShown()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		// After the cancel, the server has no pending address left to confirm.
		assertFalse(ApiServer.confirmEmail("79161234567"));

		// a new one, confirmed by its link, becomes the current address
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		type(main, R.id.change_email_new_input, "ivan.p@example.com");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		Host.until("confirmation sent", () -> !Host.alert().isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(ApiServer.confirmEmail("79161234567"));
		// menu_update reloads the addresses, and the confirmed one must now be current.
		shadowOf(main).clickMenuItem(R.id.menu_update);
		Host.until("new current e-mail", () -> "ivan.p@example.com".equals(Host.text(main, R.id.change_email_current))
				&& !main.findViewById(R.id.change_email_frame_new).isShown());
	}

	@Test
	public void j35_changeAndVerifyPhone() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		click(main, R.id.profile_item_phone);
		// Waits for both the current phone and the prefix spinner, since the spinner is enabled
		// once the prefixes have loaded.
		Host.until("current phone and prefixes", () -> Host.text(main, R.id.change_phone_current).contains("79161234567")
				&& main.findViewById(R.id.change_phone_prefix_spinner).isEnabled());
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		type(main, R.id.change_phone_input, "9169998877");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		// The save asks for confirmation in a dialog first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("code asked", () -> main.findViewById(R.id.change_phone_frame_confirm).isShown());
		assertEquals("A confirmation code was sent to +79169998877.", Host.text(main, R.id.change_phone_confirm_message));

		// a wrong code is refused
		type(main, R.id.change_phone_confirm_code, "0000");
		click(main, R.id.change_phone_confirm_ok);
		Host.until("refusal", () -> !Host.alert().isEmpty());
		assertTrue(Host.alert().endsWith("Wrong code."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String sms = ApiServer.lastSms("79169998877");
		// The code is cut from the last SMS text after the "(VCODE): " marker, whose 9 characters
		// are skipped.
		type(main, R.id.change_phone_confirm_code, sms.substring(sms.indexOf("(VCODE): ") + 9));
		click(main, R.id.change_phone_confirm_ok);
		Host.until("confirmed", () -> !Host.alert().isEmpty());
		assertEquals("Your phone number is now +79169998877.", Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("new current phone", () -> Host.text(main, R.id.change_phone_current).contains("79169998877"));
	}

	@Test
	public void j36_settingsClearCacheAndGeolocation() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		// Waiting for the counter makes sure offers were stored before the cache is cleared.
		Host.until("offers cached", () -> Host.text(main, R.id.card_offer_counter).length() > 0);
		assertFalse(new DbOffersHelper().getOfferList().isEmpty());
		Host.menu(main, R.string.menu_settings);
		ListView rows = (ListView) main.findViewById(R.id.settings_list);
		// populateItems creates the list rows so that getChildAt can return them.
		shadowOf(rows).populateItems();
		// As these tests use them, row 0 clears the cache, row 1 holds the geolocation toggle and
		// row 2 logs out.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("cache cleared", () -> main.getString(R.string.cache_cleared).equals(Host.alert()));
		ArrayList<Offer> offers = new DbOffersHelper().getOfferList();
		// Clearing drops the stored offers but keeps the session and the profile.
		assertTrue(offers == null || offers.isEmpty());
		assertNotNull(new DbHelper(main).getSession());
		assertNotNull(new DbProfileHelper().getProfile());

		assertTrue(LocationHelper.getGeoEnabe(main));
		rows.getChildAt(1).findViewById(R.id.settings_item_toggle).performClick();
		assertFalse(LocationHelper.getGeoEnabe(main));
	}

	@Test
	public void j37_logOut() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		// Signing in registers exactly one push id with the server.
		assertEquals(1, ApiServer.gcmRegistrations("79161234567").size());
		String token = new DbHelper(main).getSession().token;
		Host.menu(main, R.string.menu_settings);
		ListView rows = (ListView) main.findViewById(R.id.settings_list);
		shadowOf(rows).populateItems();
		Host.lastStarted();
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The activity finishes, and the launcher activity is started again.
		Host.until("back to the start", main::isFinishing);
		assertEquals(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent(),
				Host.lastStarted().getComponent());
		assertNull(new DbHelper(main).getSession());
		assertNull(new DbProfileHelper().getProfile());
		assertTrue(ApiServer.gcmRegistrations("79161234567").isEmpty());
		assertEquals("", GCMRegistrar.getRegistrationId(main));
		// The old token is refused afterwards with HTTP 401.
		assertEquals(401, status("/profile/", token));
	}

	@Test
	public void j38_pushRegistrationMessagesAndDeepLinks() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		assertEquals(Arrays.asList(GCMRegistrar.getRegistrationId(main)), ApiServer.gcmRegistrations("79161234567"));
		String root = System.getProperty("dmbook5.api.root");

		// Each row holds a push type, its pageURL and the fragment it should open. null means no
		// fragment: "url" opens a browser and "coupon" shows an error.
		Object[][] pushes = {
				{ "brand", root + "/merchants/2/", MerchantDetailsFragment.class },
				{ "action", root + "/offers/1/", OfferSinglePageFragment.class },
				{ "shop", root + "/shops/1/", ShopLinearListFragment.class },
				{ "actionList", root + "/offers/list/weekend/", OfferListFragment.class },
				{ "url", root + "/web/faq/", null },
				{ "coupon", root + "/certificates/x/", null } };
		for (Object[] push : pushes) {
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
					.setComponent(new ComponentName(main, GCMIntentService.class));
			message.putExtra("title", "DM Book").putExtra("text", "News: " + push[0]);
			message.putExtra("type", (String) push[0]).putExtra("pageURL", (String) push[1]);
			main.startService(message);
			Host.pump();
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications are keyed by the hashCode of the type string, so each type has its own
			// id.
			Notification shown = shadowOf(nm).getNotification(((String) push[0]).hashCode());
			assertEquals("News: " + push[0], shadowOf(shown).getContentText());

			// the user taps it: MainActivity (on top) gets the intent
			Host.lastStarted();
			// Pause, deliver the notification's saved content intent as a new intent, then resume,
			// as tapping it with MainActivity on top would.
			controller.pause().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume();
			Host.pump();
			if (push[2] != null) {
				assertEquals(push[2], content(main).getClass());
				if ("actionList".equals(push[0])) {
					ListView list = (ListView) content(main).getView().findViewById(android.R.id.list);
					// The list loads later, and exactly two offers are expected in it.
					Host.until("the list's offers", () -> Host.offers(list).size() == 2);
					assertEquals("[20% off any pizza, Two coffees for the price of one]", Host.offers(list).toString());
				}
			} else if ("url".equals(push[0])) {
				assertEquals(Uri.parse((String) push[1]), Host.lastStarted().getData());
			} else {
				assertEquals(main.getString(R.string.error_coupon_not_found), Host.alert());
			}
		}
	}

	@Test
	public void j38_anOfferFromAPushTurnedAndShared() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setComponent(new ComponentName(main, GCMIntentService.class));
		message.putExtra("title", "DM Book").putExtra("text", "News").putExtra("type", "action")
				.putExtra("pageURL", System.getProperty("dmbook5.api.root") + "/offers/2/");
		main.startService(message);
		Host.pump();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause().newIntent(shadowOf(shadowOf(nm).getNotification("action".hashCode()).contentIntent).getSavedIntent()).resume();
		Host.until("the offer", () -> "Two coffees for the price of one".equals(Host.text(main, R.id.offer_details_short_description)));

		// Recreation keeps the offer screen, and the test waits for the new instance to show the
		// same offer.
		controller.recreate(); // the phone is turned
		MainActivity turned = controller.get();
		Host.until("the offer again", () -> "Two coffees for the price of one".equals(Host.text(turned, R.id.offer_details_short_description)));

		// shared, and the user goes back before the banner has come
		Host.lastStarted();
		shadowOf(turned).clickMenuItem(R.id.share);
		turned.onBackPressed();
		turned.getSupportFragmentManager().executePendingTransactions();
		// Waits until no thread with the default "Thread-" name prefix is still running before
		// checking what was started.
		Host.until("the banner", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
		// No activity was started: the share did not go out after the user had left.
		assertNull(Host.lastStarted());
	}

	@Test
	public void j31to35_leavingAScreenBeforeItsAnswer() throws Exception {
		MainActivity main = signedIn("79161234567", "secret1");
		Host.menu(main, R.string.menu_profile);
		// the phone screen: edit before the profile, save before the prefixes have loaded asks for them
		main.findViewById(R.id.profile_item_phone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		type(main, R.id.change_phone_input, "9169998877");
		shadowOf(main).clickMenuItem(R.id.menu_save);
		// Saving before the data has arrived is stopped with the required-fields message.
		assertEquals(main.getString(R.string.req_fields_message), Host.alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.onBackPressed();
		Host.pump();

		// the e-mail screen (edited before its answer), the password screen and the profile itself,
		// each left before its answer
		main.findViewById(R.id.profile_item_email).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		shadowOf(main).clickMenuItem(R.id.menu_save);
		assertEquals(main.getString(R.string.req_fields_message), Host.alert());
		main.onBackPressed();
		// Delivers one queued request after its screen was left. null asserts that the callback
		// did not throw.
		assertNull(answerLate(107));
		click(main, R.id.profile_item_password);
		type(main, R.id.change_pswd_current, "secret1");
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		main.onBackPressed();
		assertNull(answerLate(145));
		type(main, R.id.profile_last_name_input, "Petrovsky");
		shadowOf(main).clickMenuItem(R.id.menu_profile_save);
		main.onBackPressed();
		assertNull(answerLate(144));

		// the invite screen, left before the invite text it asked for
		Host.menu(main, R.string.menu_gift);
		PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
		main.findViewById(R.id.invite_send_button).performClick();
		main.onBackPressed();
		assertNull(answerLate(128));
		// and, paused before its QR code came, shows it on resume
		main.inviteFromOffer();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		assertNull(answerLate(151));
		controller.resume();
		Host.pump();
		// The QR code delivered while paused is on screen after resume.
		assertNotNull(bitmap((ImageView) main.findViewById(R.id.invite_barcode)));
	}

	/**
	 * Runs the app's queued request with this action, its screen already left, and the rest as they
	 * are; returns what the request's callback threw, null when nothing.
	 */
	static Throwable answerLate(int action) throws Exception {
		// The main looper is idled first, so services the app has posted are started before they
		// are collected.
		shadowOf(Looper.getMainLooper()).idle();
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		List<Intent> queued = new ArrayList<Intent>();
		// Robolectric records started services instead of running them, and this drains every
		// recorded intent.
		for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null;) {
			queued.add(i);
		}
		for (Intent i : queued) {
			final ResultReceiver to = i.getParcelableExtra("service_callback");
			// Only the request with this extra_action has its callback wrapped. The wrapper
			// forwards to the original receiver, records what it throws and releases the latch.
			if (i.getIntExtra("extra_action", -1) == action) {
				i.putExtra("service_callback", new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int code, Bundle data) {
						try {
							to.send(code, data);
						} catch (Throwable t) {
							thrown[0] = t;
						}
						done.countDown();
					}
				});
			}
			// Every drained intent is started again in its original order; only the matching one
			// carries the wrapped callback.
			Host.app().startService(i);
		}
		// Waits until the wrapped callback has run once.
		Host.until("the late answer", () -> done.getCount() == 0);
		return thrown[0];
	}

	/** Replaces the stored session token, as when the server no longer takes the old one. */
	static void token(String token) {
		ContentValues session = new ContentValues();
		session.put(DbHelper.SESSION_TOKEN, token);
		// With no where clause, the update changes every session row.
		DmApplication.getDB().update(DbHelper.TABLE_SESSION, session, null, null);
	}

	/** The HTTP status the stand-in server answers to a request with this session token. */
	static int status(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dmbook5.api.root") + path).openConnection();
		// Sends the same two headers as the app: the session token and ApiServer.APP_TOKEN.
		c.setRequestProperty("Authorization", "dmtoken " + token);
		c.setRequestProperty("DM-Authorization", "dmapptoken " + ApiServer.APP_TOKEN);
		// getResponseCode returns error statuses rather than throwing, so a refused token yields
		// its status, such as 401.
		return c.getResponseCode();
	}

	/** The app's own login request (NS 109); returns its extra_result. */
	static int login(String phone, String password) throws Exception {
		Session session = new Session();
		session.phone = phone;
		session.password = password;
		final Bundle[] reply = new Bundle[1];
		// Goes through NetworkServiceHelper, the same path the app uses, and waits until the
		// receiver has filled reply.
		NetworkServiceHelper.getInstance(Host.app()).requestLogin(new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				reply[0] = data;
			}
		}, session);
		Host.until("login reply", () -> reply[0] != null);
		return reply[0].getInt("extra_result");
	}

	/** The main screen after the user's login, as the user sees it first (the card, or the locked profile). */
	MainActivity signedIn(String phone, String password) throws Exception {
		controller = Host.mainScreen(phone, password);
		return controller.get();
	}

	static Fragment content(MainActivity main) {
		// Returns the fragment currently in content_frame, which each screen change replaces.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Pumps after the click, so the work it triggers has run before the caller asserts.
		Host.pump();
	}

	static Bitmap bitmap(ImageView view) {
		// Casts to BitmapDrawable and returns null when the view shows no drawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static void type(MainActivity main, int id, String value) {
		((EditText) main.findViewById(id)).setText(value);
	}
}
