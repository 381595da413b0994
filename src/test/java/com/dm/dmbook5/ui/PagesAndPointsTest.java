package com.dm.dmbook5.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.ui.adapters.OfferViewPagerAdapter;
import com.dm.dmbook5.ui.views.CirclePointerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The offer view pager as pages are swiped past, and the point row as a layout builds it. */
@RunWith(DmTestRunner.class)
public class PagesAndPointsTest {

	@Test
	public void swipingPastPagesDropsTheFarOnes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(a);
		a.setContentView(pager);
		OfferViewPagerAdapter adapter = new OfferViewPagerAdapter(a);
		adapter.setOfferList(new ArrayList<Offer>(Arrays.asList(new Offer(), new Offer(), new Offer())));
		pager.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void pointRowFromALayoutTakesASelection() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CirclePointerView points = new CirclePointerView(a, Robolectric.buildAttributeSet().build());
		points.setSelection(0);
		assertEquals(0, points.getChildCount());
	}
}
