/*
 * Tests the order bookkeeping below the pay screens: recovering paid orders from the pay server,
 * keeping the answers to successive NetHander requests apart, the local order list capped at
 * twenty distinct codes, and RecordStore numbering and persistence. Each test sets
 * IxteVikClient.rmsActivity itself, and also cpId_ and gameId_ where the stored list is named
 * after them.
 */
package com.ixtevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@Test
	public void paidOrdersAreRecoveredAndTheListCleared() throws Exception {
		// NetHander's own key makes the server accept its signs.
		GameHost host = new GameHost(new NetHander().key);
		try {
			IxteVikClient.rmsActivity = host.game;
			IxteVikClient.cpId_ = GameHost.CP_ID;
			IxteVikClient.gameId_ = GameHost.GAME_ID;
			// Each order is registered on the server and then added to the local list.
			for (String order : new String[] { "order-a", "order-b" }) {
				assertTrue(new NetHander().toupOrder(order, "boss01", 100, "http://game.example/notify",
						GameHost.CP_ID, GameHost.GAME_ID, "user01", "extend01"));
				IxteVikClient.addOrder(order);
			}
			// Only order-b is paid on the server side.
			assertTrue(host.server.pay("order-b"));
			assertFalse(IxteVikClient.getOrderResult("order-a"));
			assertTrue(IxteVikClient.getOrderResult("order-b"));

			// Both orders were in the local list, but only the paid one comes back, and afterwards
			// no list is stored for this cp and game.
			assertEquals("[\"order-b\"]", IxteVikClient.getUnfinshOrders(host.game, GameHost.CP_ID, GameHost.GAME_ID));
			assertEquals("null", host.localOrders());
		} finally {
			host.server.close();
		}
	}

	/** A request that outlasts NetHander's 10 s window must not answer the next one. */
	@Test
	public void lateAnswerDoesNotAnswerTheNextRequest() throws Exception {
		// The late request waits on this latch, up to 30 s, until the next request has arrived.
		CountDownLatch nextArrived = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pooled executor lets the second request be served while the first handler is still
		// blocked.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String paid = "0";
			try {
				if (exchange.getRequestURI().getQuery().contains("OrderCode=late")) {
					nextArrived.await(30, TimeUnit.SECONDS);
				} else {
					nextArrived.countDown();
					// The second answer, paid "1", comes a second after the late request is
					// released to answer "0".
					Thread.sleep(1000);
					paid = "1";
				}
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			byte[] framed = PayServer.framed(0, "{\"OrderPaySatus\":\"" + paid + "\"}");
			exchange.sendResponseHeaders(200, framed.length);
			exchange.getResponseBody().write(framed);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			NetHander net = new NetHander();
			// NetHander gives up on the late request and reports it unpaid.
			assertFalse(net.getOrderResult("late"));
			// The late "0" arrives while this request waits; the call must still read its own "1".
			assertTrue(net.getOrderResult("next"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localListKeepsTheNewestTwentyWithoutRepeats() throws Exception {
		IxteVikClient.rmsActivity = Robolectric.buildActivity(Activity.class).get();
		IxteVikClient.cpId_ = "cpList";
		IxteVikClient.gameId_ = "gameList";
		// After 21 adds, only the newest twenty, o2 to o21, remain.
		for (int i = 1; i <= 21; i++) {
			IxteVikClient.addOrder("o" + i);
		}
		// Re-adding o21 leaves the count at twenty.
		IxteVikClient.addOrder("o21");
		// Removing o10 leaves 19, and removing an unknown code changes nothing.
		IxteVikClient.delectedOrder("o10");
		IxteVikClient.delectedOrder("not-in-the-list");

		JSONArray list = new JSONArray(IxteVikClient.getCurrentOrders("cpList", "gameList"));
		assertEquals(19, list.length());
		assertEquals("o2", list.getString(0));
		// o2 to o9 fill indexes 0 to 7, so with o10 gone, o11 is at index 8.
		assertEquals("o11", list.getString(8));
		assertEquals("o21", list.getString(18));
		// The list is stored as JSON text in record 1 of a store named "sdk" plus the cp id plus
		// the game id.
		RecordStore store = RecordStore.openRecordStore("sdkcpListgameList", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(list.toString(), new String(store.getRecord(1), StandardCharsets.UTF_8));
	}

	@Test
	public void recordStoreRenumbersOnDeleteAndReopensFromConfig() {
		IxteVikClient.rmsActivity = Robolectric.buildActivity(Activity.class).get();
		RecordStore store = RecordStore.openRecordStore("records", true);
		assertEquals(1, store.getNextRecordID());
		store.addRecord("one".getBytes(), 0, 3, 1);
		store.addRecord("second".getBytes(), 0, 6, 2);
		store.addRecord("3rd".getBytes(), 0, 3, 3);
		store.setRecord(1, "first".getBytes(), 0, 5);
		// Deleting id 2 moves "3rd" down to id 2, as the reopened store shows.
		store.deleteRecord(2);
		store.closeRecordStore();

		RecordStore again = RecordStore.openRecordStore("records", false);
		assertEquals(2, again.getNumRecords());
		// After the reopen, the next id is the record count plus one.
		assertEquals(3, again.getNextRecordID());
		assertEquals("first", new String(again.getRecord(1)));
		assertEquals("3rd", new String(again.getRecord(2)));
		assertEquals(5, again.getRecordSize(1));
		assertEquals(3, again.getRecordSize(2));
		// Total size is 5+3 bytes, the two remaining records.
		assertEquals(8, again.getSize());
		// Id 3 is past the end, so nothing is copied and 0 is returned.
		assertEquals(0, again.getRecord(3, new byte[8], 0));
	}
}
