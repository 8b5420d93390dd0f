/*
 * A shared fixture for the window tests. It builds an activity, makes every new MediaPlayer report
 * 1280x720 video, registers 60-second media, and opens windows with itself as the listener,
 * recording each callback as a string in events. Its static helpers drive Robolectric's main
 * looper, wait for the window's real-time timer and build multi-pointer touch events.
 */
package com.talrolio.moboplayer.android.nil.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the window tests: the activity, media known to the host's player (1280x720
 * video), the main looper, the window's timer and the listener's calls.
 */
class Host implements WindowCreateLib.PlayerWindowListener {
	final List<String> events = new ArrayList<String>();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	Host() {
		// The create listener is static Robolectric state, so constructing a second Host replaces
		// the first one's, and a test may replace it again afterwards.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				ReflectionHelpers.setField(shadow, "videoWidth", 1280);
				ReflectionHelpers.setField(shadow, "videoHeight", 720);
			}
		});
	}

	public void onError() {
		events.add("error");
	}

	public void onClosed(WindowCreateLib window, String absPath) {
		events.add("closed " + absPath);
	}

	public void onAdded() {
		events.add("added");
	}

	public void onPrepared(int tag) {
		events.add("prepared " + tag);
	}

	/** A play list of the given files, each known to the host's player as 60 s long. */
	static PlayerStateData list(String... paths) {
		PlayerStateData data = new PlayerStateData();
		for (String path : paths) {
			// Each file is 60000 ms long with no preparation delay, so it prepares on the next
			// idle.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
			LocalVideoData item = new LocalVideoData();
			item.absPath = path;
			data.dataList.add(item);
		}
		return data;
	}

	/** Opens the window as tag 7 and lets its first item be prepared. */
	WindowCreateLib open(PlayerStateData data) {
		WindowCreateLib window = new WindowCreateLib(activity, data, false, false);
		window.setPlayerWindowListener(this);
		window.addVideoView(7);
		idle();
		return window;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the host's clock, and so the playing media, move on. */
	static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** Waits for the window's next timer tick, in real time, and runs what it sent. */
	static void awaitTick(WindowCreateLib window) throws InterruptedException {
		// Polls every 50 ms for up to 40 rounds, about 2 s, until the window's handler holds
		// message 1 or 3. It then sleeps 50 ms more and idles, so those messages run.
		for (int i = 0; i < 40 && !window.mHandler.hasMessages(1) && !window.mHandler.hasMessages(3); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(50);
		idle();
	}

	/** The window's size as laid out. */
	static String size(View view) {
		idle();
		return view.getWidth() + "x" + view.getHeight();
	}

	/** A touch event with one pointer for each x, y pair. */
	static MotionEvent touch(int action, float... xy) {
		// Integer division drops an odd trailing coordinate. Pointer ids are 0, 1 and so on in
		// argument order, so (100,75,150,75) makes two pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event time are 0, there is no meta or button state, precision is 1, and device,
		// edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
