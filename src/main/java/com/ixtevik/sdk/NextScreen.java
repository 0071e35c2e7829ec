/*
 * A payment screen that draws the background image with a centred message. On the 60th update
 * after init it ends the flow with isPayOk false and a fixed resultInfo, by calling
 * IxteVikClient.close().
 */
package com.ixtevik.sdk;

import java.io.IOException;

class NextScreen extends Screen {
	public int showFrm = 0;

	public NextScreen(int screenId) {
		super(screenId);
	}

	public void init() {
		showFrm = 0;
		hasDraw = false;
		try {
			imgBg = Image.createImage("holybladePay/bg.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	Image imgBg;

	public void update() {
		showFrm++;
		// Uses == so close() runs only once per init; init resets the counter.
		if (showFrm == 60) {
			IxteVikClient.isPayOk=false;
			IxteVikClient.resultInfo="消费成功";
			IxteVikClient.close();
		}
	}

	boolean hasDraw = false;

	public void draw(Graphics g) {
		g.drawImage(imgBg, SW / 2, SH / 2, 3);
		g.setColor(0xffffff);
		g.drawString("当前未处理当单太多，请重新登录游戏！", SW / 2, SH / 2,
				17);
	}

	public void clear() {

	}

}
