/*
 * Drives NetworkService directly by calling onStartCommand with intents that carry an action, an
 * int and a ResultReceiver, then waits on a queue for the receiver's answer. Each test boots Host
 * and resets NetworkService before it builds the service. The tests check that refused requests
 * still answer with RESULT_ERROR, that cached database rows survive failed refreshes, detail loads
 * and category links, that a banner URL of one size is overwritten, and that a burst of twelve
 * requests runs at most ten HTTP calls at once.
 */
package com.dm.dmbook5.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.Host;
import com.dm.dmbook5.db.DbCertificateHelper;
import com.dm.dmbook5.db.DbMerchantHelper;
import com.dm.dmbook5.db.DbOffersHelper;
import com.dm.dmbook5.model.ApiError;
import com.dm.dmbook5.model.Certificate;
import com.dm.dmbook5.model.Offer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A worker always answers: a refused request reaches the receiver as RESULT_ERROR, with the reason where screens read it, and cached lists stay. */
@RunWith(DmTestRunner.class)
public class NetworkServiceTest {

	@Test
	public void refusedRequestsReachTheReceiverAsResultError() throws Exception {
		Host.boot(); // nobody signed in: the server answers 401
		NetworkService.reset();
		NetworkService service = Robolectric.buildService(NetworkService.class).create().get();

		Bundle card = run(service, NetworkService.ACTION_REQUEST_CARD, 0);
		assertEquals(NetworkService.RESULT_ERROR, card.getInt(NetworkService.EXTRA_RESULT));

		Bundle buy = run(service, NetworkService.ACTION_BUY_CERTIFICATE, 2);
		assertEquals(NetworkService.RESULT_ERROR, buy.getInt(NetworkService.EXTRA_RESULT));
		// On error the reason comes back as a Serializable ApiError under EXTRA_OBJECT, the key
		// the request's id went in on.
		ApiError error = (ApiError) buy.getSerializable(NetworkService.EXTRA_OBJECT);
		assertTrue(error.toString().startsWith("Authentication credentials"));
	}

	@Test
	public void aFailedCouponListKeepsTheCachedOne() throws Exception {
		Host.boot(); // nobody signed in: the list request is refused
		NetworkService.reset();
		NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
		// A current certificate is cached first, so a failed refresh that cleared the table would
		// leave zero rows instead of one.
		Certificate cached = new Certificate();
		cached.id = 5;
		cached.bannerList = new HashMap<String, String>();
		DbCertificateHelper db = new DbCertificateHelper();
		db.insertCertificate(cached);
		db.certificateAsCurrent(cached);

		Bundle current = run(service, NetworkService.ACTION_REQUEST_CERTIFICATE_LIST, NetworkService.FILTER_CURRENT);
		// Even a failed list request echoes the filter it was asked for, so a receiver can tell
		// which list's request ended.
		assertEquals(NetworkService.FILTER_CURRENT, current.getInt(NetworkService.EXTRA_FILTER_TYPE));
		assertEquals(1, db.getCertificateListCurrent().size());
	}

	@Test
	public void cachedListValuesSurviveLinksFavouritesAndDetails() throws Exception {
		Host.boot();
		Host.signIn("79161234567", "secret1");
		NetworkService.reset();
		NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
		DbMerchantHelper db = new DbMerchantHelper();

		run(service, NetworkService.ACTION_REQUEST_MERCHANT_LIST, NetworkService.FILTER_FAVORITES);
		assertEquals("10", db.getMerchantById(1).discountVal); // the favourite mark adds a details row
		// Loading the details then adds the bonus text to the same merchant row.
		run(service, NetworkService.ACTION_REQUEST_MERCHANT_DETAILS, 1);
		assertEquals("A free drink with every pizza", db.getMerchantById(1).bonus);

		Offer offer = new Offer(); // an offer of a category's list, as getOfferList stores it
		offer.id = 7;
		offer.discountVal = "20";
		offer.bannerList = new HashMap<String, String>();
		DbOffersHelper offers = new DbOffersHelper();
		offers.insertOfferList(new ArrayList<Offer>(Arrays.asList(offer)));
		// Linking the offer to category 1 after the list insert must keep the discountVal that
		// insert stored.
		offers.linkOfferCategory(7, 1);
		assertEquals("20", offers.getOfferById(7).discountVal);
	}

	@Test
	public void aNewBannerUrlReplacesTheOldOneOfItsSize() throws Exception {
		Host.boot();
		DbCertificateHelper db = new DbCertificateHelper();
		Certificate c = new Certificate();
		c.id = 5;
		c.bannerList = new HashMap<String, String>();
		c.bannerList.put("480x140", "http://h/b.png");
		db.insertCertificate(c);
		// The same certificate goes in again with only its URL for one size changed; the map must
		// then hold the second URL, not the first.
		c.bannerList.put("480x140", "http://h/a.png");
		db.insertCertificate(c);
		assertEquals("http://h/a.png", db.getCertificateById(5).bannerList.get("480x140"));
	}

	@Test
	public void aBurstOfRequestsRunsAtMostTenAtOnceAndTheRestLater() throws Exception {
		Host.boot();
		NetworkService.reset();
		NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
		// arrived counts requests the local server has received; release holds every handler until
		// the test lets them finish.
		final AtomicInteger arrived = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool puts no cap on the server's side, so any cap on parallel requests must
		// come from the service.
		store.setExecutor(Executors.newCachedThreadPool());
		store.createContext("/", ex -> {
			arrived.incrementAndGet();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A 500 with no body (length -1), so every request ends as an error yet still gets a
			// reply.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		store.start();
		// The market root is pointed at this server for the app-version requests; the old value is
		// kept and put back in finally.
		String market = System.getProperty("dmbook5.market.root");
		System.setProperty("dmbook5.market.root", "http://127.0.0.1:" + store.getAddress().getPort());
		final LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<Integer>();
		try {
			for (int n = 0; n < 12; n++) {
				Intent i = new Intent(Host.app(), NetworkService.class);
				i.putExtra(NetworkService.EXTRA_ACTION, NetworkService.ACTION_REQUEST_APP_VERSION);
				i.putExtra(NetworkService.SERVICE_CALLBACK, new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int code, Bundle data) {
						answers.add(code);
					}
				});
				// Start ids 1 to 12, distinct, as successive starts of a service would get.
				service.onStartCommand(i, 0, n + 1);
			}
			// After ten arrive, the pause gives an eleventh time to show up, so exactly 10 shows
			// the other two were held back.
			Host.until("ten requests", () -> arrived.get() >= 10);
			Thread.sleep(300);
			assertEquals(10, arrived.get());
			// Releasing lets the ten finish, after which the two queued requests must run; each of
			// the twelve receivers has 20 seconds to answer.
			release.countDown();
			for (int n = 0; n < 12; n++) {
				assertNotNull("answer " + n, answers.poll(20, TimeUnit.SECONDS));
			}
		} finally {
			// Counted down again so that a failed assertion does not leave handler threads blocked
			// on their 20-second wait.
			release.countDown();
			System.setProperty("dmbook5.market.root", market);
			store.stop(0);
		}
	}

	/**
	 * Sends one request and returns the answer's Bundle, or fails after 20 seconds without one.
	 * The int goes under both EXTRA_OBJECT and EXTRA_FILTER_TYPE, so one helper serves actions
	 * that take an id and actions that take a filter. A ResultReceiver with a null handler calls
	 * onReceiveResult on whatever thread sends the result, so the queue carries it back to the
	 * test.
	 */
	private static Bundle run(NetworkService service, int action, int object) throws InterruptedException {
		final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
		Intent i = new Intent(Host.app(), NetworkService.class);
		i.putExtra(NetworkService.EXTRA_ACTION, action);
		i.putExtra(NetworkService.EXTRA_OBJECT, object);
		i.putExtra(NetworkService.EXTRA_FILTER_TYPE, object);
		i.putExtra(NetworkService.SERVICE_CALLBACK, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				answers.add(new Object[] { code, data });
			}
		});
		service.onStartCommand(i, 0, 1);
		Object[] answer = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull("no answer to action " + action, answer);
		// The result code is expected to equal the action; the outcome itself is read from
		// EXTRA_RESULT in the bundle.
		assertEquals(action, answer[0]);
		return (Bundle) answer[1];
	}
}
