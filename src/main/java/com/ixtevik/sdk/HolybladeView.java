/*
 * Runs the SDK's screens on a SurfaceView. Key events OR bits into a static keyState, which stays
 * set until a screen calls keyReset. One worker thread, started on the first surfaceCreated, runs
 * the current screen's update() and then its draw() into an offscreen frame while holding that
 * frame's lock. It copies the frame, scaled, onto the surface only while one exists. Screens are
 * swapped through switchToScreen on the volatile currentScreen.
 */
package com.ixtevik.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SDK 的画面：surface 建好后以 20 帧/秒循环，每帧先调当前界面的 update()，再把它 draw() 进
 * Screen.SW x Screen.SH 的一帧，缩放到 factSW x factSH 贴上 surface；isExit 置位后循环结束并关闭 activity。
 */
class HolybladeView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	// 遥控器按键位（左、右、确定同 J2ME GameCanvas 的 LEFT/RIGHT/FIRE_PRESSED）
	public static final int KEY_LEFT = 4, KEY_RIGHT = 32, KEY_OK = 256, KEY_BACK = 524288;
	/**
	 * Read once when the loop starts, so these must be set before the surface is first created.
	 */
	public static int factSW, factSH;
	public static Font currentFont = new Font(28);
	public static Font largeFont = new Font(40);
	public static NetHander netHander = new NetHander();
	public static volatile boolean isExit = false;
	static volatile Screen currentScreen;
	private static volatile int keyState;

	/**
	 * The frame doubles as the lock, so any other reader that synchronizes on it never sees a
	 * half-drawn frame.
	 */
	final Bitmap frame = Bitmap.createBitmap(Screen.SW, Screen.SH, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics(new Canvas(frame));
	private Thread loop;
	private volatile boolean hasSurface;

	public HolybladeView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// These statics outlive any one view; a true isExit left from an earlier run would end the
		// new loop at once.
		isExit = false;
		keyReset();
		switchToScreen(HolybladeActivity.stage == HolybladeActivity.STAGE_NETX ? new NextScreen(0)
				: new SelectPayScreen(0));
	}

	/** 清掉旧界面，初始化新界面 */
	public static void switchToScreen(Screen screen) {
		// The old screen is cleared and the new one initialised before it is published, so the
		// loop never runs a screen whose init() has not run.
		if (currentScreen != null) {
			currentScreen.clear();
		}
		screen.init();
		currentScreen = screen;
	}

	public static boolean iskeyPressed(int key) {
		return (keyState & key) != 0;
	}

	public static void keyReset() {
		keyState = 0;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyState |= KEY_LEFT;
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyState |= KEY_RIGHT;
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			keyState |= KEY_OK;
			return true;
		case KeyEvent.KEYCODE_BACK:
			keyState |= KEY_BACK;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// A surface created again after surfaceDestroyed reuses the running thread instead of
		// starting a second loop.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public void run() {
		Rect dst = new Rect(0, 0, factSW, factSH);
		while (!isExit) {
			long start = System.currentTimeMillis();
			synchronized (frame) {
				currentScreen.update();
				currentScreen.draw(g);
			}
			// Without a surface the screen still advances each frame; it is just not shown.
			Canvas canvas = hasSurface ? getHolder().lockCanvas() : null;
			if (canvas != null) {
				canvas.drawBitmap(frame, null, dst, null);
				getHolder().unlockCanvasAndPost(canvas);
			}
			// If update and draw took 18 ms, the thread sleeps 32 ms. Past 50 ms it does not
			// sleep, and the next frame starts at once.
			long wait = 50 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		((HolybladeActivity) getContext()).close();
	}
}
