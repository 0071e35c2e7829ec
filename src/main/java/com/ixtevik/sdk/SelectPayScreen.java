/*
 * Acts on at most one key per frame. update checks LEFT, RIGHT, OK and BACK in that order, acts on
 * the first one set, then clears every key bit, so other keys pressed in the same frame are
 * dropped. OK registers the order with NetHander.toupOrder, using the values held in
 * IxteVikClient, then switches to PayScreen. The choice is kept in the static
 * PayScreen.selectPayIndex.
 */
package com.ixtevik.sdk;

import java.io.IOException;

/**
 * 选择支付方式：左右键移动 PayScreen.selectPayIndex，确定键向服务器登记订单后进入 PayScreen，返回键结束支付流程（未支付）。
 */
class SelectPayScreen extends Screen {
	/** 支付方式的名字，PayScreen 用作标题 */
	public static final String[] name = { "支付宝支付", "微信支付", "扫码支付" };
	/** 发给服务器的 PayWay */
	public static final String[] paywayStr = { "alipay", "weixin", "all" };

	Image imgBg;

	public SelectPayScreen(int screenId) {
		super(screenId);
	}

	public void init() {
		try {
			imgBg = Image.createImage("holybladePay/bg.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void update() {
		if (HolybladeView.iskeyPressed(HolybladeView.KEY_LEFT)) {
			// Adding length-1 keeps the operand of % non-negative: from 0, (0+3-1)%3 is 2,
			// wrapping to the last choice.
			PayScreen.selectPayIndex = (PayScreen.selectPayIndex + name.length - 1) % name.length;
		} else if (HolybladeView.iskeyPressed(HolybladeView.KEY_RIGHT)) {
			PayScreen.selectPayIndex = (PayScreen.selectPayIndex + 1) % name.length;
		} else if (HolybladeView.iskeyPressed(HolybladeView.KEY_OK)) {
			HolybladeView.netHander.toupOrder(IxteVikClient.orderCode_, IxteVikClient.bossId_,
					IxteVikClient.price_, IxteVikClient.notifyUrl_, IxteVikClient.cpId_,
					IxteVikClient.gameId_, IxteVikClient.userId_, IxteVikClient.gameExtend);
			HolybladeView.switchToScreen(new PayScreen(0));
		} else if (HolybladeView.iskeyPressed(HolybladeView.KEY_BACK)) {
			IxteVikClient.close();
		} else {
			// With no key set, it returns before keyReset, so nothing is cleared.
			return;
		}
		HolybladeView.keyReset();
	}

	public void draw(Graphics g) {
		// Anchor 3 sets both HCENTER and VCENTER, which centres the image on the screen.
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		g.setColor(0xffffff);
		g.setFont(HolybladeView.largeFont);
		// Anchor 17 has the HCENTER bit and not the VCENTER bit, so the text is centred
		// horizontally with its top at y.
		g.drawString("请选择支付方式", SW / 2, SH / 2 - 180, 17);
		g.setFont(HolybladeView.currentFont);
		for (int i = 0; i < name.length; i++) {
			// With SW 1280, the three boxes centre on x = 320, 640 and 960.
			int x = SW / 2 + (i - 1) * 320;
			boolean chosen = i == PayScreen.selectPayIndex;
			g.setColor(chosen ? 0xFAF102 : 0x3A5A8C);
			g.fillRect(x - 140, SH / 2 - 50, 280, 100);
			g.setColor(chosen ? 0x000000 : 0xffffff);
			g.drawString(name[i], x, SH / 2 - 15, 17);
		}
		g.setColor(0xffffff);
		g.drawString("左右键选择，确定键支付，返回键退出", SW / 2, SH / 2 + 175, 17);
	}

	public void clear() {
		// Drops the bitmap; init() loads it again if the screen is shown anew.
		imgBg = null;
	}
}
