package com.dm.dmbook5.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dm.dmbook5.DmApplication;
import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.Host;
import com.dm.dmbook5.R;
import com.dm.dmbook5.model.DiscountHolder;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.qr.QRCodeEncoder;
import com.dm.dmbook5.utils.plurals.PluralResources;
import com.google.zxing.WriterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/** Rules of the helpers written for the project: Utils, UiUtils, Downloader, PluralResources and QRCodeEncoder. */
@RunWith(DmTestRunner.class)
public class UtilsTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void imageCacheRoundTripAsCallersUseIt() {
		String url = "http://img.example/logo.png";
		Bitmap bm = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		bm.setPixel(3, 2, 0xFF00FF00);
		String saved = Utils.saveBitmap(bm, url);
		assertEquals(Utils.toHash(url), saved);
		Bitmap loaded = Utils.loadBitmap(saved);
		assertEquals(7, loaded.getWidth());
		assertEquals(0xFF00FF00, loaded.getPixel(3, 2));
		assertTrue(Utils.isFileInCache(url));
		assertFalse(Utils.isFileInCache("http://img.example/other.png"));
		Uri uri = Utils.getFullPath(url);
		assertEquals("file", uri.getScheme());
		assertTrue(new File(uri.getPath()).isFile());
		assertNull(Utils.getFullPath("http://img.example/other.png"));
		assertNull(Utils.loadBitmap(null));

		Utils.clearCache();
		assertFalse(Utils.isFileInCache(url));
		assertNull(Utils.getFullPath(url));
		assertNull(Utils.loadBitmap(saved));
	}

	@Test
	public void updateIsOfferedOncePerNewerVersion() {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		assertTrue(Utils.isNewVersion(app(), "1.10"));
		assertFalse(Utils.isNewVersion(app(), "1.9.0"));
		assertFalse(Utils.isNewVersion(app(), "1.8"));
		assertFalse(Utils.isNewVersion(app(), null));

		Utils.saveLastCheckedVersion(app(), "1.10");
		assertFalse(Utils.isNewVersion(app(), "1.10"));
		assertTrue(Utils.isNewVersion(app(), "1.11"));
	}

	@Test
	public void serverDatesShowAsDayMonthYear() {
		assertEquals("31.12.2014", Utils.dateToText(Utils.stringToDate("2014-12-31 12:00:00 +0000")));
		assertEquals("31.12.2014", Utils.dateToText(Utils.stringToDate("2014-12-31")));
		assertNull(Utils.stringToDate(null));
		assertNull(Utils.stringToDate("null"));
		assertNull(Utils.stringToDate("soon"));
		assertEquals("", Utils.dateToText(null));
	}

	@Test
	public void logoUrlFollowsDensityAndFallsBackToTheOtherSize() {
		HashMap<String, String> banners = new HashMap<String, String>();
		banners.put(Merchant.SIZE_HQ, "hq");
		banners.put(Merchant.SIZE_LQ, "lq");
		int dpi = DmApplication.dpi;
		try {
			DmApplication.dpi = 160;
			assertEquals("lq", Utils.findProperUrl(app(), banners));
			DmApplication.dpi = 320;
			assertEquals("hq", Utils.findProperUrl(app(), banners));
			banners.put(Merchant.SIZE_HQ, "");
			assertEquals("lq", Utils.findProperUrl(app(), banners));
			assertNull(Utils.findProperUrl(app(), new HashMap<String, String>()));
			assertNull(Utils.findProperUrl(app(), null));
		} finally {
			DmApplication.dpi = dpi;
		}
	}

	@Test
	public void pluralsFollowTheLanguageRules() throws Exception {
		RuntimeEnvironment.setQualifiers("ru");
		PluralResources ru = new PluralResources(app().getResources());
		assertEquals("offer", ru.getQuantityString(R.plurals.offer_sign, 21));

		RuntimeEnvironment.setQualifiers("en");
		PluralResources en = new PluralResources(app().getResources());
		assertEquals("offer", en.getQuantityString(R.plurals.offer_sign, 1));
		assertEquals("offers", en.getQuantityString(R.plurals.offer_sign, 21));
		try {
			en.getQuantityString(R.string.app_name, 1);
			fail("not a plurals resource");
		} catch (Resources.NotFoundException expected) {
		}
	}

	@Test
	public void brandRowShowsItsOfferCount() {
		View row = View.inflate(app(), R.layout.merchand_common_item, null);
		DiscountHolder h = new DiscountHolder();
		h.discount = (TextView) row.findViewById(R.id.discount);
		h.discountPercent = (TextView) row.findViewById(R.id.discount_percent);
		h.discountBonus = (TextView) row.findViewById(R.id.discount_bonus);
		h.discountCur = (ImageView) row.findViewById(R.id.discount_cur);
		h.discountSum = (TextView) row.findViewById(R.id.discount_sum);
		h.discountStroke = (TypeFaceTextView) row.findViewById(R.id.discount_stroke);
		Merchant m = new Merchant();
		m.discountType = "price";
		m.discountVal = "0";
		UiUtils.setDiscountDisplaying(app(), m, h, true, 3);
		assertEquals("3 offers", Host.discount(row));
		h.discountStroke.setText("5%");
		h.discountStroke.setText(h.discountStroke.getText());
		assertEquals("5%", h.discountStroke.getText());
		h.discountStroke.setText(null);
		assertEquals("", h.discountStroke.getText());
	}

	@Test
	public void expandGrowsFromTheMinimumToTheContentHeight() {
		View v = new View(app());
		v.setMinimumHeight(200);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		UiUtils.expand(v, 100);
		Animation a = v.getAnimation();
		a.setStartTime(0);
		for (int ms = 0; ms < 300; ms += 30) {
			a.getTransformation(ms, new Transformation());
			int h = v.getLayoutParams().height;
			assertTrue(h + " px at " + ms + " ms", h >= 100 && h <= 200);
		}
	}

	@Test
	public void downloaderStartsThreeDownloadsAtATime() {
		final List<Runnable> started = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				started.add(task); // none runs yet
			}
		});
		for (int i = 0; i < 5; i++) {
			Downloader.getInstance().download("k" + i, "http://img.example/" + i + ".png");
		}
		assertEquals(3, started.size());
	}

	@Test
	public void barcodesHaveTheShapeTheirViewsExpect() throws Exception {
		Bitmap qr = new QRCodeEncoder("2770000123456", null, "TEXT_TYPE", "QR_CODE", 250).encodeAsBitmap();
		assertEquals(250, qr.getWidth());
		assertEquals(250, qr.getHeight());
		Bitmap pdf = new QRCodeEncoder("2770000123456", null, "TEXT_TYPE", "PDF_417", 250).encodeAsBitmap();
		assertTrue(pdf.getWidth() > 0 && pdf.getWidth() <= 250 && pdf.getHeight() <= 250);
		// CardFragment rotates Code 128 into a tall view: a strip twice as long as the size.
		Bitmap code128 = new QRCodeEncoder("2770000123456", null, "TEXT_TYPE", "CODE_128", 250, true).encodeAsBitmap();
		assertEquals(500, code128.getWidth());
		assertEquals(125, code128.getHeight());
		// A scanned format ZXing cannot write falls back to Code 128; an unknown name to QR.
		Bitmap rss = new QRCodeEncoder("0100012345678905", null, "TEXT_TYPE", "RSS_14", 250).encodeAsBitmap();
		assertEquals(250, rss.getWidth());
		assertEquals(125, rss.getHeight());
		Bitmap unknown = new QRCodeEncoder("abc", null, "TEXT_TYPE", "NO_SUCH", 100).encodeAsBitmap();
		assertEquals(100, unknown.getWidth());
		assertEquals(100, unknown.getHeight());
	}

	@Test
	public void contentTheFormatCannotCarryIsAWriterException() {
		for (String[] bad : new String[][] { { "ABCDEFGHIJKLM", "EAN_13" }, { "", "QR_CODE" } }) {
			try {
				new QRCodeEncoder(bad[0], null, "TEXT_TYPE", bad[1], 100).encodeAsBitmap();
				fail("encoded " + bad[0] + " as " + bad[1]);
			} catch (WriterException expected) {
			}
		}
	}
}
