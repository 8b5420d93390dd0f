/*
 * Static helpers that load an image file into a Bitmap, scale a Bitmap to a given size and write
 * one out as a JPEG file, closing the stream through DataSaveLib.close.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/**
	 * Returns null when the file is missing or holds no image.
	 */
	public static Bitmap getOriginBitmap(String path) {
		if (!new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The bitmap scaled to width x height; path, the file it came from, is not read again.
	 */
	public static Bitmap getScaledBitmap(String path, Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Writes the bitmap to path as JPEG, replacing the file.
	 */
	public static void saveMyBitmap(String path, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// Quality is 90 of 100; a failure to open or compress is only printed, so the caller
			// is never told of it.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DataSaveLib.close(out);
		}
	}
}
