/*
 * Wraps a Bitmap for the J2ME-style Graphics calls. createImage(String) loads a class-path
 * resource and reports a missing resource or an undecodable stream as IOException; in either case
 * the stream is closed. createImage(Bitmap) wraps a bitmap that already exists.
 */
package com.ixtevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/** J2ME 式图片，包着一张 Bitmap。 */
class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** 读 SDK 自带的图片（类路径上的资源，例如 holybladePay/bg.png）。 */
	public static Image createImage(String name) throws IOException {
		// Names are resolved from the class-path root, as ClassLoader.getResourceAsStream does.
		InputStream in = Image.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no image " + name);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("cannot decode " + name);
			}
			return new Image(bitmap);
		} finally {
			in.close();
		}
	}

	public static Image createImage(Bitmap bitmap) {
		return new Image(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
