/*
 * Keeps one object per file through Java serialization. Each instance fixes its file at
 * construction, saveData replaces the whole file with one object, and readData returns that object
 * for the caller to cast. The null-tolerant close helper is shared with BitmapUtil.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores one Serializable object in a file of the app's own, in its cache folder when isCache is
 * set, else in its files folder.
 */
public class DataSaveLib {

	private File file = null;

	public DataSaveLib(Context context, String fileName, boolean isCache) {
		file = new File(isCache ? context.getCacheDir() : context.getFilesDir(), fileName);
	}

	/**
	 * Returns null when nothing was saved or the file cannot be read.
	 */
	public Object readData() {
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public void saveData(Object data) {
		ObjectOutputStream out = null;
		try {
			// Opening the stream empties any earlier file first, so a write that fails midway
			// leaves a broken file, which readData then reports as null.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
		}
	}
}
