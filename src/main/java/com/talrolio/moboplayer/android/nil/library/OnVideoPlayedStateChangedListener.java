/*
 * Callbacks for the floating window's video: start, finish, progress changes and changes of video
 * size.
 */
package com.talrolio.moboplayer.android.nil.library;

/**
 * Receives the played state of the floating window's video.
 */
public interface OnVideoPlayedStateChangedListener {
	public void onStart();
	public void onFinished();
	public void onProgressChanged(int progress);
	public void onSizeChanged(int width, int height);
}
