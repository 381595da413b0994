/*
 * Drives the app from tests the way the system would. boot resets the server and the app's static
 * singletons. pump hands started services their intents and runs what is due on the main looper,
 * and until repeats pump until a condition holds. The other helpers build on these to sign in
 * through the app's own request, open the main screen, tap menu rows, and read texts, offers,
 * alerts and discount blocks from views. network and gcm hold the service instances pump creates,
 * and boot clears them so each test gets fresh ones.
 */
package com.dm.dmbook5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.dmbook5.activity.MainActivity;
import com.dm.dmbook5.db.DbHelper;
import com.dm.dmbook5.fragment.ThreadSafeFragment;
import com.dm.dmbook5.fragment.ThreadSafeListFragment;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Session;
import com.dm.dmbook5.server.ApiServer;
import com.dm.dmbook5.service.NetworkService;
import com.dm.dmbook5.service.NetworkServiceHelper;
import com.dm.dmbook5.ui.slidingmenu.MenuItem;
import com.dm.dmbook5.utils.BitmapDownloader;
import com.dm.dmbook5.utils.DisconnectNotifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the job tests, as a phone does it: a fresh process, the services the app starts,
 * the main looper, the activities the app asks for.
 */
public final class Host {

	/**
	 * A polled condition for until; anything it throws ends the wait with that exception.
	 */
	public interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Created by pump on the first matching intent and reused for every later one until boot
	 * clears it.
	 */
	private static NetworkService network;
	private static GCMIntentService gcm;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new process of the app (its static database helper belongs to this test's application, no screen of
	 * an earlier test is bound to the connection notifier, no image download of an earlier test is counted
	 * or queued) and the stand-in server as seeded.
	 */
	public static void boot() throws Exception {
		ApiServer.reset();
		DmApplication.openHelper = new DbHelper(app());
		// Nulling these private statics drops objects left by an earlier test in this JVM.
		// getInstance then builds a new downloader at once, and clear empties it.
		Field notifier = DisconnectNotifier.class.getDeclaredField("notifier");
		notifier.setAccessible(true);
		notifier.set(null, null);
		Field downloader = BitmapDownloader.class.getDeclaredField("instance");
		downloader.setAccessible(true);
		downloader.set(null, null);
		BitmapDownloader.getInstance().clear();
		// The services pump made belong to the previous application; nulling them makes pump build
		// new ones.
		network = null;
		gcm = null;
	}

	/** Runs the services the app started and the main looper until the check holds, 30 s at most. */
	public static void until(String what, Check check) throws Exception {
		// Answers come from work outside the main looper, so the 30 s deadline and the 20 ms sleep
		// run in real time, not looper time.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			pump();
			// The check runs after each pump, so it always gets one try even past the deadline.
			// fail throws an AssertionError, which is the only way the loop ends without the check
			// holding.
			if (check.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Starts every service the app asked for and runs what is due on the main looper. */
	public static void pump() {
		Intent i;
		// Drains the started-service queue, including intents a service starts while it handles
		// one. Intents for any other service are taken and dropped.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			if (name.equals(NetworkService.class.getName())) {
				if (network == null) {
					network = Robolectric.buildService(NetworkService.class).create().get();
				}
				// Every start is delivered with flags 0 and start id 1, whatever start came
				// before.
				network.onStartCommand(i, 0, 1);
			} else if (name.equals(GCMIntentService.class.getName())) {
				if (gcm == null) {
					gcm = Robolectric.buildService(GCMIntentService.class).create().get();
				}
				// Called directly on the test thread, so the intent is fully handled before pump
				// goes on.
				gcm.onHandleIntent(i);
			}
		}
		// Runs the tasks now due on the main looper; delayed posts wait for later.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper, so that delayed posts run. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The user leaves the screen until a result arrives that the fragment keeps for its resume, then comes back. */
	public static void awayUntilResult(ActivityController<?> screen, Fragment f) throws Exception {
		screen.pause();
		// pausedMessages is private to the fragment base class, so it is looked up on
		// ThreadSafeListFragment for list fragments and on ThreadSafeFragment otherwise. f must
		// extend the class chosen, or get fails.
		Field kept = (f instanceof ListFragment ? ThreadSafeListFragment.class : ThreadSafeFragment.class)
				.getDeclaredField("pausedMessages");
		kept.setAccessible(true);
		// The wait ends on the first kept message. resume then lets the fragment act on it, and
		// pump runs what that posts.
		until("a result while away", () -> !((List<?>) kept.get(f)).isEmpty());
		screen.resume();
		pump();
	}

	/** The activity the app asked for last (those asked for before it are dropped), or null. */
	public static Intent lastStarted() {
		Intent i = null;
		Intent started;
		// Every queued start is consumed, so a later lastStarted or started sees only newer ones.
		while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
			i = started;
		}
		return i;
	}

	/** Waits for the next activity the app asks for (a browser, a chooser...). */
	public static Intent started() throws Exception {
		final Intent[] i = new Intent[1];
		// The one-slot array lets the lambda hand back the intent it took from the queue. A null
		// poll keeps the wait going.
		until("an activity started", () -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** Starts the activity the app asked for last, as the system would, and brings it to the front. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent i = lastStarted();
		assertNotNull("no activity started", i);
		// Checks that the intent names the expected class before building it. setup then drives
		// the activity through create, start and resume.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Signs the user in and starts the main screen, as the app goes on after login; waits for the card or the locked profile. */
	public static ActivityController<MainActivity> mainScreen(String phone, String password) throws Exception {
		signIn(phone, password);
		final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Either condition ends the wait: the onLocked flag or a non-empty card number text.
		until("the card or the locked profile", () -> screen.get().onLocked
				|| ((TextView) screen.get().findViewById(R.id.card_din)).getText().length() > 0);
		return screen;
	}

	/** Taps the sliding menu's row with this title. */
	public static void menu(MainActivity main, int title) {
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).titleResId == title) {
				// No view is passed, and the row position also serves as the id.
				list.performItemClick(null, i, i);
				pump();
				return;
			}
		}
		// Reached only when no row's titleResId matches; the message shows the title string.
		fail("no menu row " + main.getString(title));
	}

	/** Signs a user in through the app's own login request (NS 109), as LoginByPhoneActivity sends it. */
	public static void signIn(String phone, String password) throws Exception {
		Session session = new Session();
		session.phone = phone;
		session.password = password;
		// The request is answered while until pumps, so the session exists only once it can be
		// read back from the database.
		NetworkServiceHelper.getInstance(app()).requestLogin(null, session);
		until("the session", new Check() {
			@Override
			public boolean holds() {
				// A new DbHelper on each poll reads the stored session through this test's
				// application.
				return new DbHelper(app()).getSession() != null;
			}
		});
	}

	/** The text of the text view with this id inside root; empty when there is none. */
	public static String text(View root, int id) {
		View v = root.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The texts shown inside a view, each followed by " | ". */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree, so nothing under it is collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			// Depth-first, with the parent before its children. A layout with a visible label "A"
			// and a gone label "B" yields "A | ".
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The offers a list shows. */
	public static List<String> offers(ListView lv) {
		List<String> out = new ArrayList<String>();
		// The guards sit in the loop condition, so a null, hidden or adapter-less list gives an
		// empty result. Items that are not Offer, such as headers, are skipped.
		for (int i = 0; lv != null && lv.isShown() && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof Offer) {
				out.add(((Offer) lv.getAdapter().getItem(i)).shortDescription);
			}
		}
		return out;
	}

	/** The message of the alert dialog on screen (not a wait dialog); empty when there is none. */
	public static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so it is excluded by type. A dialog with no message
		// gives the text "null".
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? String.valueOf(shadowOf(d).getMessage()) : "";
	}

	/** The discount block as it shows: the value, then its percent sign, points word or currency icon. */
	public static String discount(View v) {
		StringBuilder shown = new StringBuilder();
		// Fixed order, joined with single spaces: value "10" and percent sign "%" both visible
		// give "10 %".
		for (int id : new int[] { R.id.discount, R.id.discount_percent, R.id.discount_bonus }) {
			if (v.findViewById(id).getVisibility() == View.VISIBLE) {
				shown.append(shown.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
			}
		}
		ImageView cur = (ImageView) v.findViewById(R.id.discount_cur);
		if (cur.getVisibility() == View.VISIBLE) {
			// The icon is named by its drawable's resource entry, so a value of 100 with the
			// cur_rub icon reads "100 cur_rub".
			shown.append(' ').append(app().getResources().getResourceEntryName(shadowOf(cur.getDrawable()).getCreatedFromResId()));
		}
		return shown.toString();
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) from an international number, as the radio hands it over. */
	public static byte[] smsPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// The length byte counts digits, not bytes: "+123" gives digits "123" and a length of 3.
		pdu.write(new byte[] { 0x00, 0x04, (byte) digits.length(), (byte) 0x91 });
		// An odd digit count gets a trailing F so the last byte is full.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each pair is written with its digits swapped: "123F" gives bytes 0x21 and 0xF3.
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x51, 0x50, 0x00, 0x00, 0x00 });
		// The length byte that follows counts bytes of UTF-16BE, two per character, so "Hi" gives
		// 4.
		byte[] ud = text.getBytes("UTF-16BE");
		pdu.write(ud.length);
		pdu.write(ud);
		return pdu.toByteArray();
	}
}
