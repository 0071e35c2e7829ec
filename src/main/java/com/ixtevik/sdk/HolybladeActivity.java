/*
 * Hosts the payment UI as a full-screen activity that keeps the screen on and whose only content
 * is a HolybladeView placed on top with a translucent surface. It stores the real display size in
 * HolybladeView's static fields before building that view. IxteVikClient sets the static stage to
 * STAGE_PAY or STAGE_NETX just before each launch, and close() ends the activity.
 */
package com.ixtevik.sdk;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class HolybladeActivity extends Activity {

	HolybladeView hbv;
	public static int STAGE_NETX = 0;
	public static int STAGE_PAY = 1;
	/**
	 * Static and shared by every instance: it defaults to STAGE_PAY, and each launch from
	 * IxteVikClient overwrites it first.
	 */
	public static int stage = STAGE_PAY;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		System.out.println("enter holybladeActivity!!!");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The sizes are written before HolybladeView is constructed, so they are already set if
		// its constructor reads them.
		HolybladeView.factSW = dm.widthPixels;
		HolybladeView.factSH = dm.heightPixels;
		hbv = new HolybladeView(this);
		hbv.setZOrderOnTop(true);
		hbv.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(hbv);
	}

	public void init() {

	}

	public void close() {
		finish();
	}

}
