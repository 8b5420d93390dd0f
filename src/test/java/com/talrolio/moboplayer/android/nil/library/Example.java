/*
 * A runnable walkthrough that opens a floating window on a two-file play list under Robolectric
 * and lets it play. It then presses the play, grow and close buttons, sets a player parameter and
 * takes a screenshot, printing each result instead of asserting it. The main looper is idled after
 * each step because the window's work is posted there. The clock is advanced with idleFor so the
 * fake media moves on.
 */
package com.talrolio.moboplayer.android.nil.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's example: Robolectric plays the host app, its device and its media.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's player knows two 60 s files of 1280x720 video.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				ReflectionHelpers.setField(shadow, "videoWidth", 1280);
				ReflectionHelpers.setField(shadow, "videoHeight", 720);
			}
		});
		PlayerStateData data = new PlayerStateData();
		for (String path : new String[] {"/sdcard/Movies/first.mp4", "/sdcard/Movies/second.mp4"}) {
			// The duration is 60000 ms with no preparation delay, so a player given this path
			// prepares as soon as the looper runs.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
			LocalVideoData item = new LocalVideoData();
			item.absPath = path;
			data.dataList.add(item);
		}

		WindowCreateLib window = new WindowCreateLib(activity, data, false, false);
		// Tag 1 would come back in the listener's onPrepared, but no listener is set here.
		window.addVideoView(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Moves the looper's clock on five seconds, so the fake media's position advances that
		// far.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		Thread.sleep(1500); // the window's timer ticks each second in real time
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("opened: window " + window.layout.getWidth() + "x" + window.layout.getHeight()
				+ ", at " + window.getCurrent() + " s, playing " + window.mMoboVideoView.isPlaying());

		window.bottomPlay.performClick();
		System.out.println("play/pause pressed: playing " + window.mMoboVideoView.isPlaying());
		window.bottomPlay.performClick();
		System.out.println("play/pause pressed: playing " + window.mMoboVideoView.isPlaying());

		// Grows the window by a tenth per side, from 270x151 to 297x166 on the default screen, as
		// WindowCreateLibTest checks.
		window.topIncrease.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("+ pressed: window " + window.layout.getWidth() + "x" + window.layout.getHeight());

		window.topClose.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("close pressed: closed " + !window.isEnabled);

		// getInstance always returns the one shared object, so the value set here stays for any
		// later user in the same run.
		PlayerParametersLib parameters = PlayerParametersLib.getInstance();
		parameters.set(PlayerParametersLib.audioIndex, 1);
		System.out.println("parameters: " + parameters.getParameters());

		// Frames are keyed in microseconds, so 2000000 is the 2 s later passed to ScreenShotLib.
		ShadowMediaMetadataRetriever.addFrame("/sdcard/Movies/first.mp4", 2000000L, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		String savePath = new File(activity.getCacheDir(), "shots/first.jpg").getPath();
		Bitmap shot = new ScreenShotLib(activity, "/sdcard/Movies/first.mp4", savePath, 2, 320, 180).screenShotSynchronous();
		System.out.println("screenshot at 2 s: " + shot.getWidth() + "x" + shot.getHeight() + " in " + savePath);
	}
}
