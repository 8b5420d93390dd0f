/*
 * Reads the display's full pixel size through the activity's window manager, returning the width
 * when the flag is true and the height otherwise.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Global {

	/**
	 * The display's real width or height in pixels, system bars included.
	 */
	public static int getRealScreenSize(boolean width, Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return width ? dm.widthPixels : dm.heightPixels;
	}
}
