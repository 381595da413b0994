/*
 * Calls Processor directly against the server Host sets up, with a fresh Host.boot and a new
 * Processor per test. The tests check the static short-URL parsers, the values returned when a
 * request is refused, finds nothing, cannot connect or gets a non-JSON body, that the search word
 * and the filter city reach catalogue requests, and list bodies wrapped in a "results" envelope
 * served by a local HttpServer.
 */
package com.dm.dmbook5.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.Host;
import com.dm.dmbook5.model.City;
import com.dm.dmbook5.model.Merchant;
import com.dm.dmbook5.model.Offer;
import com.dm.dmbook5.model.Profile;
import com.dm.dmbook5.utils.LocationHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of Processor the job tests rest on but do not reach: id parsing, error bodies, nulls, refusals, URLs. */
@RunWith(DmTestRunner.class)
public class ProcessorTest {

	/**
	 * Rebuilt before every test against the freshly booted Host.
	 */
	private Processor p;

	@Before
	public void boot() throws Exception {
		Host.boot();
		p = new Processor(Host.app());
	}

	@Test
	public void shortUrlParsersGiveTheIdOfTheirKindElseZero() {
		assertEquals(0, Processor.getMerchantIdFromShortUrl(null));
		assertEquals(0, Processor.getOfferIdFromShortUrl(null));
		assertEquals(0, Processor.getCertificateIdFromShortUrl(null));
		assertEquals(0, Processor.getShopIdFromShortUrl(null));
		// A parser accepts only a URL of its own kind: a merchants path gives 0 to the offer
		// parser, and a path of offers then certificates gives 0 to the certificate parser.
		assertEquals(0, Processor.getOfferIdFromShortUrl("http://h/merchants/3/"));
		assertEquals(0, Processor.getMerchantIdFromShortUrl("http://h/offers/list/5/"));
		assertEquals(0, Processor.getCertificateIdFromShortUrl("http://h/offers/2/certificates/"));
		assertEquals(3, Processor.getMerchantIdFromShortUrl("http://h/merchants/3/"));
		// A path without scheme or host is parsed as well.
		assertEquals(12, Processor.getOfferIdFromShortUrl("/offers/12/"));
		assertEquals(7, Processor.getCertificateIdFromShortUrl("http://h/certificates/7/"));
		assertEquals(41, Processor.getShopIdFromShortUrl("http://h/shops/41/"));
	}

	@Test
	public void refusedRequestsStillAnswerInTheShapeTheServiceExpects() throws Exception {
		// no session: every call is refused with 401
		Profile profile = p.getProfile();
		assertFalse(profile.isValid());
		assertTrue(profile.apiError.fieldErrors.isEmpty());
		assertTrue(profile.apiError.toString().startsWith("Authentication credentials"));
		assertNull(p.getCard());
		assertTrue(p.getMerchantList().isEmpty());
		assertFalse(p.buyCertificate(1).isValid());

		Host.signIn("79161234567", "secret1");
		// The two lookups differ on a missing id: certificate details give null, shop details give
		// an object carrying the server's message.
		assertNull(p.getCertificateDetails(999));
		assertEquals("Not found.", p.getShopDetails(999).apiError.toString());
		// an unreachable host: no answer at all
		assertNull(p.getMerchandByUrl("http://127.0.0.1:1/merchants/1/"));
		assertTrue(p.getOfferListByUrl("http://127.0.0.1:1/offers/").isEmpty());
	}

	@Test
	public void catalogueUrlsCarrySearchWordAndFilterCity() throws Exception {
		Host.signIn("79161234567", "secret1"); // lives in Moscow (100)
		assertEquals(Arrays.asList(1), merchantIds(p.getMerchantListBySearch("pizza+roma")));
		ArrayList<City> cities = p.getCitySearchList("Saint Petersburg", 0, 0);
		assertEquals(1, cities.size());
		assertEquals(101, cities.get(0).id);

		// Once a filter city is set, both the plain list and the search return only that city's
		// merchants.
		LocationHelper.setFilterCIty(new City(200, "Kyiv"), Host.app());
		assertEquals(Arrays.asList(4, 5), merchantIds(p.getMerchantList()));
		assertEquals(Arrays.asList(5), merchantIds(p.getMerchantListBySearch("bakery")));
	}

	@Test
	public void listBodiesInEnvelopeAndNonJsonBodies() throws Exception {
		Host.signIn("79161234567", "secret1");
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One offer with a JSON null creator URL and a merchant URL, wrapped in "results".
		serve(other, "/list/", "{\"results\":[{\"id\":7,\"creator_merchant_url\":null,\"merchant_url\":\"/merchants/4/\"}]}");
		serve(other, "/html/", "<html><body>Bad gateway</body></html>");
		other.start();
		try {
			String root = "http://127.0.0.1:" + other.getAddress().getPort();
			List<Offer> list = p.getOfferListByUrl(root + "/list/");
			assertEquals(1, list.size());
			assertEquals(7, list.get(0).id);
			assertNull(list.get(0).creatorMerchantUrl); // JSON null: null, not "null"
			assertEquals(4, list.get(0).creatorMerchantid); // falls back to merchant_url
			// A non-JSON body gives an empty list and a null merchant rather than an exception.
			assertTrue(p.getOfferListByUrl(root + "/html/").isEmpty());
			assertNull(p.getMerchandByUrl(root + "/html/"));
		} finally {
			other.stop(0);
		}
		// Runs after the local server has stopped, so the relative path must be resolved against
		// the app's own API root.
		assertFalse(p.getOfferListByUrl("/offers/").isEmpty()); // relative to the root, {"results":[...]}
	}

	/**
	 * Answers every request under path with body in UTF-8; Content-Length is the byte count, which
	 * differs from the character count for non-ASCII text.
	 */
	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	private static List<Integer> merchantIds(List<Merchant> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Merchant m : list) {
			ids.add(m.id);
		}
		return ids;
	}
}
