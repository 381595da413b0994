/*
 * Robolectric tests drive the "other cards" flow on MainActivity as a signed-in user: each test
 * seeds or reads the account's cards through ApiServer, clicks views inside whichever fragment
 * currently fills content_frame, and polls with Host.until or Host.pump while loading finishes.
 * The view helpers always search that current content fragment, so a lookup only finds views once
 * the fragment has swapped in and built its view. answerScan stands in for the scanner app by
 * returning a result, and cards() reads back the titles the list rows render.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.fragment.CustomCardListFragment;
import com.dm.dmbook5.model.CustomCard;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.ui.adapters.CustomCardListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My other loyalty cards (J28, J29), run as the user runs them from the card screen. */
@RunWith(DmTestRunner.class)
public class CustomCardsTest {

	/**
	 * Used both to sign in and as the account key for seeding and reading cards on ApiServer, so
	 * the two always match.
	 */
	private static final String PHONE = "79161234567";

	/**
	 * Kept so leave() can pause the same activity and awayUntilResult can be handed the
	 * controller.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		// The host is booted on every test before the signed-in main screen is built from it.
		Host.boot();
		screen = Host.mainScreen(PHONE, "secret1");
		main = screen.get();
	}

	@After
	public void leave() {
		screen.pause();
	}

	@Test
	public void j28_myCardsViewEditDelete() throws Exception {
		// Seeds card id 1 with discount 3; later asserts expect the discount text "3" and the
		// saved form "1/4600000000015/EAN_13/7".
		ApiServer.addCustomCard(PHONE, 1, "4600000000015", "EAN_13", 3);
		main.findViewById(R.id.card_other).performClick();
		Host.until("card list", () -> cards().size() > 0);
		assertEquals("[Auchan]", cards().toString());
		// a row that showed a card goes on to one with neither brand name nor other brand: no title
		CustomCardListAdapter rows = new CustomCardListAdapter(main, new ArrayList<CustomCard>(Arrays.asList(
				(CustomCard) list().getAdapter().getItem(0), new CustomCard())));
		// Row 0's view is passed back as the convertView for row 1, so this checks that a recycled
		// row clears the old title instead of still showing it.
		View row = rows.getView(1, rows.getView(0, null, list()), list());
		assertEquals("", ((TextView) row.findViewById(R.id.custom_card_row_title)).getText().toString());
		shadowOf(list()).performItemClick(0);
		// An enabled save button is taken as the sign that the details screen has finished
		// loading.
		Host.until("brands", () -> content(R.id.custom_card_save).isEnabled());
		assertEquals(main.getString(R.string.discount_is) + " 3" + main.getString(R.string.percent_sign), text(R.id.custom_card_discount));
		assertEquals("4600000000015", text(R.id.custom_card_edit_code));
		assertEquals("EAN_13", text(R.id.custom_card_edit_code_type));
		assertTrue(((ImageView) content(R.id.custom_card_qr)).getDrawable() instanceof BitmapDrawable);
		// edit: an empty discount is refused, a number is saved
		shadowOf(main).clickMenuItem(R.id.menu_settings_btn);
		assertTrue(content(R.id.custom_card_details_edit_ref).isShown());
		((EditText) content(R.id.custom_card_details_discount_input)).setText("");
		content(R.id.custom_card_save).performClick();
		assertEquals(main.getString(R.string.not_all_fields), Host.alert());
		((EditText) content(R.id.custom_card_details_discount_input)).setText("7");
		content(R.id.custom_card_save).performClick();
		Host.until("saved", () -> Host.alert().equals(main.getString(R.string.custom_card_saved)));
		// The server's string form is id/code/type/discount: the id stays 1 and only the discount
		// changed to 7.
		assertEquals("[1/4600000000015/EAN_13/7]", ApiServer.customCards(PHONE).toString());
		// The saved dialog is closed before Back, so Back reaches the fragment rather than the
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back leaves the edit view
		main.onBackPressed();
		assertTrue(content(R.id.custom_card_details_info_ref).isShown());
		// delete
		content(R.id.custom_card_remove).performClick();
		// After removal the list fragment may not be in place yet, so a missing empty view counts
		// as not ready instead of failing.
		Host.until("back to the empty list", () -> content(R.id.custom_card_list_empty) != null
				&& content(R.id.custom_card_list_empty).isShown());
		assertEquals("[]", ApiServer.customCards(PHONE).toString());
	}

	@Test
	public void j28_myCardsArrivingWhileAway() throws Exception {
		ApiServer.addCustomCard(PHONE, 1, "4600000000015", "EAN_13", 3);
		main.findViewById(R.id.card_other).performClick();
		Host.pump();
		Host.awayUntilResult(screen, content());
		assertEquals("[Auchan]", cards().toString());
		// With one card, position 1 is the footer row; the content fragment must still be the
		// list.
		shadowOf(list()).performItemClick(1); // the blank footer under the last card opens nothing
		assertTrue(content() instanceof CustomCardListFragment);
		shadowOf(list()).performItemClick(0);
		Host.pump();
		Host.awayUntilResult(screen, content());
		assertTrue(content(R.id.custom_card_save).isEnabled());
	}

	@Test
	public void j29_addCardByScan() throws Exception {
		main.findViewById(R.id.card_other).performClick();
		Host.until("empty list", () -> content(R.id.custom_card_list_empty).isShown());
		// without a scanner app the app offers to install one
		shadowOf(main).clickMenuItem(R.id.add_custom_card);
		assertEquals(main.getString(R.string.barcode_install_message), Host.alert());
		// The negative button declines the install offer, leaving the list as it was.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the phone has the zxing scanner
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering a resolver lets the package manager find an activity for the scan intent, so
		// the app starts the scan instead of offering an install.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		// a cancelled scan changes nothing
		shadowOf(main).clickMenuItem(R.id.add_custom_card);
		answerScan(Activity.RESULT_CANCELED, null, null);
		assertTrue(content(R.id.custom_card_list_empty).isShown());
		// a scanned card with the brand chosen and a discount
		shadowOf(main).clickMenuItem(R.id.add_custom_card);
		answerScan(Activity.RESULT_OK, "5012345678900", "EAN_13");
		// The edit fragment may not exist yet right after the result, hence the null check before
		// isEnabled.
		Host.until("brands", () -> content(R.id.custom_card_save) != null && content(R.id.custom_card_save).isEnabled());
		assertTrue(content(R.id.custom_card_details_edit_ref).isShown());
		assertEquals("5012345678900", text(R.id.custom_card_edit_code));
		((Spinner) content(R.id.custom_card_brand_name)).setSelection(2);
		((EditText) content(R.id.custom_card_details_discount_input)).setText("5");
		content(R.id.custom_card_save).performClick();
		Host.until("saved", () -> Host.alert().equals(main.getString(R.string.custom_card_saved)));
		// The new card gets id 2 and keeps the scanned code and format with discount 5.
		assertEquals("[2/5012345678900/EAN_13/5]", ApiServer.customCards(PHONE).toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("the new card in the list", () -> cards().size() > 0);
		// Brand position 2 in the spinner is shown in the list as "IKEA Family".
		assertEquals("[IKEA Family]", cards().toString());
	}

	// ---------------------------------------------------------------- the host's hands

	/** The scanner app answers the scan the app started, as the system routes it to the fragment. */
	private void answerScan(int resultCode, String contents, String format) {
		Host.pump();
		// This takes the next start-for-result from the shadow and returns null when nothing was
		// started, hence the assert.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull("no scan started", started);
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		Intent data = new Intent();
		// Only a successful scan carries the SCAN_RESULT extras; a cancel returns an empty Intent.
		if (contents != null) {
			data.putExtra("SCAN_RESULT", contents);
			data.putExtra("SCAN_RESULT_FORMAT", format);
		}
		// The result goes back with the started intent so it is matched to the request that
		// launched the scan.
		shadowOf(main).receiveResult(started.intent, resultCode, data);
		Host.pump();
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private View content(int id) {
		// Throws if no fragment or view is in content_frame, and returns null when the id is not
		// in the current fragment.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) content(id)).getText().toString();
	}

	private ListView list() {
		return (ListView) content(android.R.id.list);
	}

	/** The titles the card list shows. */
	private List<String> cards() {
		List<String> out = new ArrayList<String>();
		ListView lv = list();
		// The guard yields an empty list when the list view is absent, hidden or has no adapter,
		// so polling on cards() is safe before loading.
		for (int i = 0; lv != null && lv.isShown() && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Non-card items such as the footer are skipped.
			if (lv.getAdapter().getItem(i) instanceof CustomCard) {
				// Each row is built fresh with no convertView, so titles are not carried over from
				// another row.
				View row = lv.getAdapter().getView(i, null, lv);
				out.add(((TextView) row.findViewById(R.id.custom_card_row_title)).getText().toString());
			}
		}
		return out;
	}
}
