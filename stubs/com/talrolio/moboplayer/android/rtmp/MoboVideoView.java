/*
 * A plain stand-in for the player's own decoding and rendering engine, which is not part of this
 * library. Playback is handed to android.media.MediaPlayer and frames to
 * android.media.MediaMetadataRetriever; the video itself is not drawn. Only the members that the
 * library calls are here.
 */
package com.talrolio.moboplayer.android.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileOutputStream;

public class MoboVideoView extends View {

	public static final int decode_mode_soft = 0;
	public static final int decode_mode_hard = 1;

	public interface OnVideoStateChangedListener {
		public void onPlayFinished(String previousPlayedAbsPath);
		public void beforeChange(String currentPath);
		public void afterChanged(String currentPath);
		public void playFailed(String currentPath, int decodeMode);
	}

	private final int decodeMode;
	private MediaPlayer player = null;
	private String currentPath = null;
	private OnVideoStateChangedListener listener = null;

	public MoboVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, decode_mode_hard, false);
	}

	public MoboVideoView(Context context, AttributeSet attrs, int decodeMode, boolean softDecodeEnabled) {
		super(context, attrs);
		this.decodeMode = decodeMode;
	}

	public int getDecodeMode() {
		return decodeMode;
	}

	/** 0: this engine plays the file; 1 would mean the version does not support it. */
	public int getVersionFlag() {
		return 0;
	}

	public void setOnVideoStateChangedListener(OnVideoStateChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Prepares the file asynchronously; params are the engine's own options and are not used here.
	 */
	public void setVideoPath(final String path, String params) {
		currentPath = path;
		listener.beforeChange(path);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				listener.afterChanged(path);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				listener.onPlayFinished(path);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				listener.playFailed(path, decodeMode);
				return true;
			}
		});
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.playFailed(path, decodeMode);
				}
			});
		}
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	/** Ends playback and frees the player. */
	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void seekTo(int seconds) {
		player.seekTo(seconds * 1000);
	}

	/** In ms. */
	public int getCurrentPosition() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	/** In ms. */
	public int getDuration() {
		return player == null ? 0 : player.getDuration();
	}

	public int getVideoWidth() {
		return player == null ? 0 : player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player == null ? 0 : player.getVideoHeight();
	}

	public int getVideoViewWidth() {
		return getWidth();
	}

	public int getVideoViewHeight() {
		return getHeight();
	}

	public String getCurrentVideoPath() {
		return currentPath;
	}

	public void setPlayMultiplier(float multiplier) {
		player.setPlaybackParams(new PlaybackParams().setSpeed(multiplier));
	}

	/**
	 * Writes the frame at the given second to savePathNoSuffix + ".jpg", at the frame's own size.
	 * Nothing is written when the file has no frame there.
	 */
	public void scanMediaFile(String videoPath, String savePathNoSuffix, int seconds, int width, int height, int count) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		FileOutputStream out = null;
		try {
			retriever.setDataSource(videoPath);
			Bitmap frame = retriever.getFrameAtTime(seconds * 1000000L);
			if (frame != null) {
				out = new FileOutputStream(savePathNoSuffix + ".jpg");
				frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
