package com.ixtevik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import payserver.PayServer;

/**
 * Plays the game's and Android's parts around the SDK, for the tests and PayExample: a plain
 * Activity whose game thread calls startPay, HolybladeActivity built from the intent that the SDK
 * sent, its surface created and the remote's keys pressed; the pay-server stand-in of stubs/
 * behind the JVM's proxy setting.
 */
class GameHost {
	static final String CP_ID = "cp01", GAME_ID = "game01";

	final PayServer server;
	final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	HolybladeActivity sdk;

	/** Starts the stand-in, which checks signs against key, and points http.proxyHost/Port at it. */
	GameHost(String key) throws IOException {
		server = new PayServer(key, 0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		IxteVikClient.rmsActivity = null; // as in a game process that has just started
	}

	/** startPay with sample values on a game thread; the task holds what it returns. */
	FutureTask<String> startPay(String orderCode, int price) {
		FutureTask<String> pay = new FutureTask<>(() -> IxteVikClient.startPay(game, orderCode, price,
				"boss01", "http://game.example/notify", "金币100", CP_ID, GAME_ID, "user01",
				new HashMap<String, String>(), "extend01"));
		new Thread(pay, "game").start();
		return pay;
	}

	/** Builds HolybladeActivity from the intent that the SDK sent and creates its surface. */
	HolybladeActivity openSdk() {
		Intent[] sent = new Intent[1];
		waitFor(() -> (sent[0] = shadowOf(game).getNextStartedActivity()) != null);
		sdk = Robolectric.buildActivity(HolybladeActivity.class, sent[0]).setup().get();
		for (SurfaceHolder.Callback callback : shadowOf(sdk.hbv).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(sdk.hbv.getHolder());
		}
		return sdk;
	}

	/** The local order list of CP_ID and GAME_ID, "null" where there is none. */
	String localOrders() {
		return String.valueOf(IxteVikClient.getCurrentOrders(CP_ID, GAME_ID));
	}

	void press(int keyCode) {
		sdk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		sdk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Runs the main looper until the condition holds or 30 s have passed; tells which. */
	static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 30000);
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return true;
	}
}
