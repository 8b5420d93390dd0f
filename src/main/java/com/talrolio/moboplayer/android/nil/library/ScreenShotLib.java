/*
 * Makes a still image of a video at a given time and size, stored at savePath and returned as a
 * Bitmap. The constructor creates the target directory and derives a path without extension. The
 * synchronous call hands that path to the video view's scan call, loads the image from savePath,
 * and rescales and resaves it when the size differs. The asynchronous call runs the same work in
 * an AsyncTask and passes the result to the stored listener.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talrolio.moboplayer.android.rtmp.MoboVideoView;

import java.io.File;

public class ScreenShotLib {

	protected String videoPath = null;
	protected MoboVideoView mMoboVideoView = null;
	protected int width;
	protected int height;
	protected int screenShotTime;
	protected String savePath = null;
	protected String savePathNoSuffix;

	public ScreenShotLib(Context context, String videoPath, String savePath, int screenShotTime, int width, int height) {
		super();
		this.videoPath = videoPath;
		this.savePath = savePath;
		this.screenShotTime = screenShotTime;
		this.mMoboVideoView = new MoboVideoView(context, null);
		this.width = width;
		this.height = height;

		// savePath needs a slash, since with none lastIndexOf returns -1 and substring throws.
		File saveDir = new File(savePath.substring(0, savePath.lastIndexOf("/")));
		saveDir.mkdirs();
		// The last dot anywhere counts, so /a/b.png becomes /a/b.
		if (savePath.contains(".")) {
			savePathNoSuffix = savePath.substring(0, savePath.lastIndexOf("."));
		} else {
			savePathNoSuffix = savePath;
		}

	}

	public Bitmap screenShotSynchronous() {
		Bitmap tempBitmap = null;
		mMoboVideoView.scanMediaFile(videoPath, savePathNoSuffix, screenShotTime, width, height, 1);
		tempBitmap = BitmapUtil.getOriginBitmap(savePath);
		// A null bitmap, when nothing could be loaded, is returned as is without scaling.
		if (tempBitmap != null && (width != tempBitmap.getWidth() || height != tempBitmap.getHeight())) {
			tempBitmap = BitmapUtil.getScaledBitmap(savePath, tempBitmap, width, height);
			BitmapUtil.saveMyBitmap(savePath, tempBitmap);
		}
		return tempBitmap;
	}

	private ScreenShotListener mScreenShotListener = null;

	public void screenShotAsynchronous(ScreenShotListener listener) {
		mScreenShotListener = listener;
		// A new call replaces the listener, so a task still running reports to the newest one.
		new ScreenShotAsynchronous().execute((Void) null);
	}

	public interface ScreenShotListener {
		public void onFinished(String videoPath, String savePath, Bitmap bitmap);
	}

	private class ScreenShotAsynchronous extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			return screenShotSynchronous();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (mScreenShotListener != null) {
				mScreenShotListener.onFinished(videoPath, savePath, result);
			}
		}

	}

}
