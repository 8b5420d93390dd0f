/*
 * Tests the floating window through Host: its starting size per screen, opening and preparing,
 * play and pause, the real-time timer, and resizing by buttons and by pinch. It also covers
 * dragging with saved size and place, minimizing to a logo, closing and the entrance button. Sizes
 * are read as laid out after idling, and keep a 16:9 shape.
 */
package com.talrolio.moboplayer.android.nil.library;

import static com.talrolio.moboplayer.android.nil.library.Host.awaitTick;
import static com.talrolio.moboplayer.android.nil.library.Host.idle;
import static com.talrolio.moboplayer.android.nil.library.Host.list;
import static com.talrolio.moboplayer.android.nil.library.Host.play;
import static com.talrolio.moboplayer.android.nil.library.Host.size;
import static com.talrolio.moboplayer.android.nil.library.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WindowCreateLibTest {
	final Host host = new Host();

	@Test
	public void minimumSizeFollowsScreenInchesWithFloorOf270() {
		// Heights are the width times 9/16 rounded down, for example 300*9/16 = 168.75 gives 168;
		// the smallest screen still gets the 270-pixel floor.
		String[][] cases = {{"w320dp-h470dp", "270x151"}, {"w600dp-h700dp", "300x168"}, {"w640dp-h800dp", "278x156"},
				{"w900dp-h1200dp", "300x168"}, {"w1600dp-h2560dp", "400x225"}};
		for (String[] screen : cases) {
			RuntimeEnvironment.setQualifiers(screen[0]);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			WindowCreateLib window = new WindowCreateLib(activity, list("/sdcard/a.mp4"), false, false);
			assertEquals(screen[0], screen[1], window.mWindowParams.windowWidth + "x" + window.mWindowParams.windowHeight);
		}
		PlayerStateData background = list("/sdcard/a.mp4");
		background.playBackground = true;
		// A window set to play in the background is laid out as 1x1.
		assertEquals("1x1", size(host.open(background).layout));
	}

	@Test
	public void addVideoViewOpensWindowAndPlaysFromLastEndTime() {
		PlayerStateData data = list("/sdcard/a.mp4");
		LocalVideoData item = (LocalVideoData) data.dataList.get(0);
		item.lastEndTime = 20;
		// The speed is expected back at 1.0 once the item is prepared.
		data.playSpeed = 1.5f;
		WindowCreateLib window = new WindowCreateLib(host.activity, data, false, false);
		window.setPlayerWindowListener(host);
		window.addVideoView(7);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) window.layout.getLayoutParams()).type);
		assertEquals(window.mMoboVideoView, window.layout.getChildAt(0));
		assertEquals(View.VISIBLE, window.player_window_bg.getVisibility());
		assertEquals(View.VISIBLE, window.loading.getVisibility());
		// a.mp4 has a hard-decode extension, so the item's mode is recorded as hard before
		// anything prepares.
		assertEquals(LocalDecodeModelLib.decode_mode_hard, item.lastDecodeMode);
		assertEquals(item.lastDecodeMode, window.getDecodeMode());
		idle();
		// Nothing prepares until the looper runs, so the background and loading views are still
		// visible up to this point.
		assertEquals(Arrays.asList("added", "prepared 7"), host.events);
		assertTrue(window.mMoboVideoView.isPlaying());
		assertEquals(20000, window.mMoboVideoView.getCurrentPosition());
		assertEquals(View.GONE, window.player_window_bg.getVisibility());
		assertEquals(View.GONE, window.loading.getVisibility());
		assertEquals(1.0f, data.playSpeed, 0);

		// Paused per playerState, from 0 within the last 10 s, a music file keeps its background.
		PlayerStateData music = list("/sdcard/b.mp3");
		((LocalVideoData) music.dataList.get(0)).lastEndTime = 55;
		music.playerState = 1;
		WindowCreateLib musicWindow = host.open(music);
		assertFalse(musicWindow.mMoboVideoView.isPlaying());
		assertEquals(0, musicWindow.mMoboVideoView.getCurrentPosition());
		assertEquals(View.VISIBLE, musicWindow.player_window_bg.getVisibility());
		// b.mp3 is on the music list, so its background is the music drawable.
		assertEquals(R.drawable.player_window_music_bg, shadowOf(musicWindow.player_window_bg.getBackground()).getCreatedFromResId());
	}

	@Test
	public void failureWhileBuildingWindowCallsOnError() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		// Adding the already open window again, under a new tag, is expected to reach onError.
		window.addVideoView(8);
		assertEquals(Arrays.asList("added", "prepared 7", "error"), host.events);
	}

	@Test
	public void nonActivityContextOpensAndGrowsWindow() {
		// With the application context in place of an activity, the window must still open and
		// resize.
		WindowCreateLib window = new WindowCreateLib(RuntimeEnvironment.getApplication(), list("/sdcard/a.mp4"), false, false);
		window.setPlayerWindowListener(host);
		window.addVideoView(7);
		idle();
		assertEquals(Arrays.asList("added", "prepared 7"), host.events);
		window.topIncrease.performClick();
		assertEquals("297x166", size(window.layout));
	}

	@Test
	public void playButtonTogglesPlaybackAndIcon() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		window.bottomPlay.performClick();
		assertFalse(window.mMoboVideoView.isPlaying());
		// The button shows the play icon while paused and the pause icon while playing.
		assertEquals(R.drawable.float_window_play, shadowOf(window.bottomPlay.getBackground()).getCreatedFromResId());
		window.bottomPlay.performClick();
		assertTrue(window.mMoboVideoView.isPlaying());
		assertEquals(R.drawable.float_window_pause, shadowOf(window.bottomPlay.getBackground()).getCreatedFromResId());
	}

	@Test
	public void timerMovesProgressAndHidesToolBarsAndSeekBarSeeks() throws Exception {
		PlayerStateData data = list("/sdcard/a.mp4");
		WindowCreateLib window = host.open(data);
		play(6);
		awaitTick(window);
		// 6 s of a 60 s file reads as 10 on the bar, so its range is 0 to 100; the tick also
		// stores 6 as the item's resume point.
		assertEquals(10, window.playProgress.getProgress());
		assertEquals(6, ((LocalVideoData) data.dataList.get(0)).lastEndTime);
		assertEquals(6, window.getCurrent());

		window.playProgress.setProgress(50);
		shadowOf(window.playProgress).getOnSeekBarChangeListener().onStopTrackingTouch(window.playProgress);
		idle();
		// 50 of 100 seeks to half of 60000 ms.
		assertEquals(30000, window.mMoboVideoView.getCurrentPosition());

		for (int tick = 2; tick <= 8; tick++) {
			awaitTick(window);
		}
		// After the first tick, the seek and seven more ticks, the bars are still shown; the ninth
		// tick hides both.
		assertEquals(View.VISIBLE, window.topLayout.getVisibility());
		awaitTick(window);
		assertEquals(View.GONE, window.topLayout.getVisibility());
		assertEquals(View.GONE, window.bottomLayout.getVisibility());
	}

	@Test
	public void resizeKeepsAspectBetweenMinimumAndDisplay() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		assertEquals("270x151", size(window.layout));
		window.topIncrease.performClick();
		// Each + multiplies both sides by 1.1 and rounds down: 270x151 becomes 297x166, not the
		// 297x167 that 297*9/16 would give.
		assertEquals("297x166", size(window.layout));
		window.topIncrease.performClick();
		window.topIncrease.performClick();
		// The next step, 326 wide, would pass the 320-pixel screen, so the size stops at 320x180.
		assertEquals("320x180", size(window.layout));
		window.topDecrease.performClick();
		// Each - multiplies both sides by 0.9: 320x180 gives 288x162.
		assertEquals("288x162", size(window.layout));
		window.topDecrease.performClick();
		window.topDecrease.performClick();
		// Another step would be 259 wide (288*0.9 = 259.2), which is below the floor, so the
		// window returns to 270x151.
		assertEquals("270x151", size(window.layout));

		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 75));
		// The second finger lands at (150,75), 50 px from the first. Spreading them to 65 px grows
		// the window to 283x158, and closing back to 50 px returns it to the minimum.
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 75, 150, 75));
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 75, 165, 75));
		assertEquals("283x158", size(window.layout));
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 75, 150, 75));
		assertEquals("270x151", size(window.layout));
	}

	@Test
	public void dragMovesWindowAndSavedSizeAndPlaceComeBack() {
		PlayerStateData data = list("/sdcard/a.mp4");
		data.isSaveSize = true;
		WindowCreateLib window = host.open(data);
		window.topIncrease.performClick();
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 75));
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 125));
		window.layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 125));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.layout.getLayoutParams();
		// The window starts at 0,40, so a 30,50 drag ends at 30,90.
		assertEquals("30,90", params.x + "," + params.y);

		// With isSaveSize set, a fresh window on the same data starts at the moved place and the
		// grown size.
		WindowCreateLib.WindowParams saved = new WindowCreateLib(host.activity, data, false, false).mWindowParams;
		assertEquals("30,90 297x166", saved.x + "," + saved.y + " " + saved.windowWidth + "x" + saved.windowHeight);
	}

	@Test
	public void logoMinimizesAndTapRestores() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		// The logo pauses and hides the window, showing a 48x48 logo view in its place.
		window.topLogo.performClick();
		assertFalse(window.mMoboVideoView.isPlaying());
		assertEquals(View.GONE, window.layout.getVisibility());
		assertEquals("48x48", size(window.mutipleLogo));

		window.mutipleLogo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		// A tap on the logo, down then up at one point, restores size and playback and removes the
		// logo.
		window.mutipleLogo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		assertEquals("270x151", size(window.layout));
		assertTrue(window.mMoboVideoView.isPlaying());
		assertEquals(View.VISIBLE, window.layout.getVisibility());
		assertFalse(window.mutipleLogo.isAttachedToWindow());
	}

	@Test
	public void closeStopsPlayerAndReleasesWindowWakeLockAndReceivers() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		window.topClose.performClick();
		idle();
		// Events 0 and 1 are added and prepared 7; the close reports the path that was playing.
		assertEquals("closed /sdcard/a.mp4", host.events.get(2));
		assertFalse(window.mMoboVideoView.isPlaying());
		assertFalse(window.layout.isAttachedToWindow());
		// Closing must also release the wake lock and unregister the receivers that opening set
		// up.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void entranceStartsTheHostActivityAsLauncher() {
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		window.topEntrance.performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent targets the host's own activity class, with the main action, the
		// launcher category and the new-task flag.
		assertEquals(Activity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
