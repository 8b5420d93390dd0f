/*
 * Serializable holder for a rectangle's integer position and size.
 */
package com.talrolio.moboplayer.android.nil.library;

import java.io.Serializable;

public class FloatStateData implements Serializable{
	public int x;
	public int y;
	public int width;
	public int height;
}
