/*
 * Carries one text size that Graphics.setFont hands to Paint.setTextSize.
 */
package com.ixtevik.sdk;

/** Graphics.setFont 所用的字体：文字像素高度。 */
class Font {
	final int size;

	Font(int size) {
		this.size = size;
	}
}
