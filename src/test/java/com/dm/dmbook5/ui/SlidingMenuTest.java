package com.dm.dmbook5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.R;
import com.dm.dmbook5.ui.slidingmenu.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The sliding menu as MainActivity sets it up: state changes, the close callback, touch modes, behind offset. */
@RunWith(DmTestRunner.class)
public class SlidingMenuTest {

	private SlidingMenu menu;
	private View content;
	private int offset;
	private int closes;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		menu = new SlidingMenu(activity);
		menu.setTouchModeAbove(1);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.attachToActivity(activity, 0);
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				closes++;
			}
		});
		content = menu.getChildAt(1);
		offset = activity.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.getWidth() > offset);
	}

	@Test
	public void stateChangesAtOnceAndCloseIsReportedOnlyOnClosing() {
		menu.showMenu();
		assertTrue(menu.isMenuShowing());
		assertEquals(offset, menu.getWidth() - content.getLeft());
		assertEquals(0, closes);

		menu.showContent();
		assertFalse(menu.isMenuShowing());
		assertEquals(0, content.getLeft());
		assertEquals(1, closes);
		menu.showContent();
		assertEquals(1, closes);

		menu.toggle();
		assertTrue(menu.isMenuShowing());
		assertEquals(1, closes);
		menu.toggle();
		assertFalse(menu.isMenuShowing());
		assertEquals(2, closes);
	}

	@Test
	public void dragOpensOnlyInFullscreenModeAndTapOnContentCloses() {
		menu.setTouchModeAbove(2);
		drag(40, 260);
		assertFalse(menu.isMenuShowing());
		assertEquals(0, content.getLeft());

		menu.setTouchModeAbove(1);
		drag(40, 260);
		assertTrue(menu.isMenuShowing());
		assertEquals(offset, menu.getWidth() - content.getLeft());

		drag(menu.getWidth() - offset / 2, menu.getWidth() - offset / 2);
		assertFalse(menu.isMenuShowing());
		assertEquals(1, closes);
	}

	/** A slow drag (or a tap when from == to) along the middle of the menu, through dispatchTouchEvent. */
	private void drag(int from, int to) {
		long t = SystemClock.uptimeMillis();
		int y = menu.getHeight() / 2;
		send(t, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 10 && from != to; i++) {
			send(t + 100 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
		}
		send(t + 1200, MotionEvent.ACTION_UP, to, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(long downTime, int action, int x, int y) {
		MotionEvent ev = MotionEvent.obtain(downTime, downTime, action, x, y, 0);
		menu.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
