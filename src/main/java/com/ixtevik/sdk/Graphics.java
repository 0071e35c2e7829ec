/*
 * Draws text, bitmaps and filled rectangles onto one Canvas through one shared anti-aliased Paint,
 * so the last setColor and setFont apply to every later drawString and fillRect. Anchors are bit
 * flags tested with &, and left() does the horizontal centring for both text and images.
 */
package com.ixtevik.sdk;

import android.graphics.Canvas;
import android.graphics.Paint;

/** J2ME 式画笔，画在一张 android.graphics.Canvas 上；锚点只认水平、垂直居中，其余按左、上对齐。 */
class Graphics {
	public static final int HCENTER = 1, VCENTER = 2;

	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		// Starts with whatever HolybladeView.currentFont holds when this Graphics is built.
		setFont(HolybladeView.currentFont);
	}

	/** 0xRRGGBB，不透明 */
	public void setColor(int rgb) {
		paint.setColor(0xff000000 | rgb);
	}

	public void setFont(Font font) {
		paint.setTextSize(font.size);
	}

	public void drawString(String str, int x, int y, int anchor) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// drawText takes a baseline and ascent is negative. With VCENTER, subtracting half of
		// ascent+descent centres the glyph box on y; for ascent -26 and descent 7, the baseline is
		// y+9.5. Without it, the baseline is y+26, so the text's top sits at y.
		float top = (anchor & VCENTER) != 0 ? y - (fm.ascent + fm.descent) / 2 : y - fm.ascent;
		canvas.drawText(str, left(x, paint.measureText(str), anchor), top, paint);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		float top = (anchor & VCENTER) != 0 ? y - img.getHeight() / 2f : y;
		canvas.drawBitmap(img.bitmap, left(x, img.getWidth(), anchor), top, null);
	}

	public void fillRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	private static float left(int x, float width, int anchor) {
		return (anchor & HCENTER) != 0 ? x - width / 2 : x;
	}
}
