/*
 * Listens for buffering events: start, end, progress with a percent and length, and failure text.
 */
package com.talrolio.moboplayer.android.nil.library;

public interface BufferListener {
	public void onBufferStart();
	public void onBufferEnd();
	public void onBufferProgressChanged(int leftPercent,int bufferLength);
	public void onBufferFailed(String text);
}
