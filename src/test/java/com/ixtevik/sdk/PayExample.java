package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example that starts the SDK (mvn -B test -Dtest=PayExample): it plays only the host's and
 * the game's parts, against the pay-server stand-in of stubs/. It saves the QR screen as
 * target/pay-screen.png, prints the stand-in's pay URL and waits about 30 s for the order to be
 * paid there; if it isn't, it presses BACK twice. Last it prints what startPay returned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayExample {

	@Test
	public void run() throws Exception {
		GameHost host = new GameHost(new NetHander().key);
		System.out.println("getUnfinshOrders: "
				+ IxteVikClient.getUnfinshOrders(host.game, GameHost.CP_ID, GameHost.GAME_ID));
		String orderCode = "demo" + System.currentTimeMillis();
		FutureTask<String> pay = host.startPay(orderCode, 1990);
		HolybladeActivity sdk = host.openSdk();
		int chosen = PayScreen.selectPayIndex;
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		GameHost.waitFor(() -> PayScreen.selectPayIndex != chosen);
		host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		if (!GameHost.waitFor(() -> HolybladeView.currentScreen instanceof PayScreen
				&& PayScreen.stage != PayScreen.STAGE_GET_IMAGE)) {
			System.out.println("the QR screen did not come");
		}

		File picture = new File("target/pay-screen.png");
		synchronized (sdk.hbv.frame) {
			try (FileOutputStream out = new FileOutputStream(picture)) {
				sdk.hbv.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("QR screen saved as " + picture.getAbsolutePath());
		System.out.println("order " + orderCode + ": within 30 s, pay it as the phone would: curl '"
				+ host.server.payUrl(orderCode) + "'");
		if (!GameHost.waitFor(() -> PayScreen.stage == PayScreen.STAGE_SHOWRESULT || pay.isDone(), 30000)) {
			System.out.println("not paid: pressing BACK twice");
			host.press(KeyEvent.KEYCODE_BACK);
			GameHost.waitFor(() -> HolybladeView.currentScreen instanceof SelectPayScreen);
			host.press(KeyEvent.KEYCODE_BACK);
		}
		GameHost.waitFor(pay::isDone);
		System.out.println("startPay returned: " + pay.get());
		host.server.close();
	}
}
