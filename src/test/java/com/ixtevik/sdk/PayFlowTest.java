/*
 * Drives whole startPay and showNext calls through GameHost. A game thread blocks in the SDK while
 * the test presses remote keys on HolybladeActivity, then waits, pumping the main looper, for
 * screens to change and for the game thread's task to finish. Each test gets a fresh host and pay
 * server from @Before, and @After closes the server.
 */
package com.ixtevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	private GameHost host;

	@Before
	public void startHost() throws Exception {
		host = new GameHost(new NetHander().key);
	}

	@After
	public void stopServer() throws Exception {
		host.server.close();
	}

	@Test
	public void paidOrderReturnsSuccess() throws Exception {
		FutureTask<String> pay = host.startPay("order-paid-1", 1990);
		host.openSdk();
		assertTrue(HolybladeView.currentScreen instanceof SelectPayScreen);
		// Starting at the last choice makes RIGHT wrap to 0 and LEFT wrap back to 2, which covers
		// both edges of the modulo.
		PayScreen.selectPayIndex = 2;
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(GameHost.waitFor(() -> PayScreen.selectPayIndex == 0));
		host.press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(GameHost.waitFor(() -> PayScreen.selectPayIndex == 2));
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(GameHost.waitFor(() -> HolybladeView.currentScreen instanceof PayScreen
				&& ((PayScreen) HolybladeView.currentScreen).imgTwoDimensionCode != null));
		// The order is kept locally before it is paid.
		assertTrue(GameHost.waitFor(() -> host.localOrders().contains("order-paid-1")));
		assertTrue(host.server.pay("order-paid-1"));
		assertTrue(GameHost.waitFor(pay::isDone));

		JSONObject result = new JSONObject(pay.get());
		assertEquals("true", result.getString("payResult"));
		assertEquals("消费成功", result.getString("payResultInfo"));
		// The price reaches the server as the plain integer string.
		assertEquals("1990", host.server.order("order-paid-1").get("price"));
		// Once paid, the order is gone from the local list.
		assertFalse(host.localOrders().contains("order-paid-1"));
		assertTrue(GameHost.waitFor(host.sdk::isFinishing));
	}

	@Test
	public void backOnBothScreensEndsUnpaid() throws Exception {
		FutureTask<String> pay = host.startPay("order-back-1", 600);
		host.openSdk();
		// OK is pressed on the default selection.
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(GameHost.waitFor(() -> HolybladeView.currentScreen instanceof PayScreen));
		host.press(KeyEvent.KEYCODE_BACK);
		assertTrue(GameHost.waitFor(() -> HolybladeView.currentScreen instanceof SelectPayScreen));
		// The first BACK only returns to the selection screen; startPay is still blocked.
		assertFalse(pay.isDone());
		host.press(KeyEvent.KEYCODE_BACK);
		assertTrue(GameHost.waitFor(pay::isDone));
		assertEquals("false", new JSONObject(pay.get()).getString("payResult"));
		assertTrue(GameHost.waitFor(host.sdk::isFinishing));
	}

	@Test
	public void refusedQrCodeLeadsBackToSelection() throws Exception {
		host.server.close();
		// A server with another key rejects every sign, so the QR request fails.
		host = new GameHost("not-the-sdk-key");
		FutureTask<String> pay = host.startPay("order-refused-1", 600);
		host.openSdk();
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(GameHost.waitFor(() -> HolybladeView.currentScreen instanceof PayScreen));
		PayScreen payScreen = (PayScreen) HolybladeView.currentScreen;
		// PayScreen goes back to selection by itself, with no key pressed.
		assertTrue(GameHost.waitFor(() -> HolybladeView.currentScreen instanceof SelectPayScreen));
		assertTrue(payScreen.isTwoDimensionCodeEnd);
		assertFalse(payScreen.hasTwoDimensionCode);
		assertFalse(pay.isDone());
		// startPay returns only after BACK on the selection screen.
		host.press(KeyEvent.KEYCODE_BACK);
		assertTrue(GameHost.waitFor(pay::isDone));
	}

	@Test
	public void showNextReturnsAfterItsNotice() throws Exception {
		// showNext returns nothing, so the task carries null as its result.
		FutureTask<Void> next = new FutureTask<>(() -> IxteVikClient.showNext(host.game), null);
		new Thread(next, "game").start();
		host.openSdk();
		assertTrue(HolybladeView.currentScreen instanceof NextScreen);
		assertTrue(GameHost.waitFor(next::isDone));
		assertEquals(60, ((NextScreen) HolybladeView.currentScreen).showFrm);
		assertTrue(GameHost.waitFor(host.sdk::isFinishing));
	}
}
