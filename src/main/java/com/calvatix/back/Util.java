package com.calvatix.back;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

	/**
	 * Draws the logo into the bottom right corner of the captured PNG and writes the result beside
	 * it as calvatix_NAME; returns that path, or the capture's own when it cannot be read.
	 */
	public static String addCalvatixLogo(File capture, Bitmap logo) {
		// Decoding gives null for a missing or non-image file; the capture's own path is then
		// returned, so callers always get a readable file.
		Bitmap screen = BitmapFactory.decodeFile(capture.getAbsolutePath());
		if (screen == null) {
			return capture.getAbsolutePath();
		}
		// A decoded bitmap is immutable, so it is copied to a mutable ARGB_8888 one that a Canvas
		// can draw on.
		Bitmap result = screen.copy(Bitmap.Config.ARGB_8888, true);
		// The offset puts the logo flush with the bottom right corner: a 1920x1080 capture with a
		// 200x80 logo draws it at (1720, 1000).
		new Canvas(result).drawBitmap(logo, result.getWidth() - logo.getWidth(),
				result.getHeight() - logo.getHeight(), null);
		File out = new File(capture.getParentFile(), "calvatix_" + capture.getName());
		try {
			FileOutputStream stream = new FileOutputStream(out);
			try {
				result.compress(Bitmap.CompressFormat.PNG, 100, stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return capture.getAbsolutePath();
		}
		return out.getAbsolutePath();
	}

	public static String shellQuote(String s) {
		// Wraps the string in single quotes and turns each ' into '\'' so the shell reads it as
		// one literal word: it's becomes 'it'\''s', and null becomes 'null'.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}
