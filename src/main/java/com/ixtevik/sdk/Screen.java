package com.ixtevik.sdk;

/**
 * 界面基类：HolybladeView 每帧先调 update()，再调 draw()，界面按 SW x SH 的虚拟屏幕布局。
 */
abstract class Screen {
	public static final int SW = 1280;
	public static final int SH = 720;

	protected int screenId;

	public Screen(int screenId) {
		this.screenId = screenId;
	}

	public abstract void init();

	public abstract void update();

	public abstract void draw(Graphics g);

	public abstract void clear();
}
