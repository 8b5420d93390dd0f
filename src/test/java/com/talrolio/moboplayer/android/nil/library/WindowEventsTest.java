/*
 * Tests how the floating window reacts during playback: an item ending in each loop mode, the next
 * item opening with its own settings, section looping and decode failures. It also covers
 * screen-off and unlock broadcasts, phone calls and where new windows go. Playback is moved by
 * advancing the looper clock and waiting for real timer ticks.
 */
package com.talrolio.moboplayer.android.nil.library;

import static com.talrolio.moboplayer.android.nil.library.Host.awaitTick;
import static com.talrolio.moboplayer.android.nil.library.Host.idle;
import static com.talrolio.moboplayer.android.nil.library.Host.list;
import static com.talrolio.moboplayer.android.nil.library.Host.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WindowEventsTest {

	/** Plays the item at startIndex of a two-item list to its end in the given loop mode. */
	static String endOfItem(int mode, int startIndex) throws Exception {
		Host host = new Host();
		PlayerStateData data = list("/sdcard/a.mp4", "/sdcard/b.mp4");
		data.playerLoopMode = mode;
		data.currentIndex = startIndex;
		WindowCreateLib window = host.open(data);
		play(60);
		awaitTick(window);
		String last = host.events.get(host.events.size() - 1);
		// Returns the close event if the window closed, or else the current index, path and
		// playing state, so one string covers both outcomes.
		return last.startsWith("closed") ? last
				: data.currentIndex + " " + window.mMoboVideoView.getCurrentVideoPath() + " playing " + window.mMoboVideoView.isPlaying();
	}

	@Test
	public void endOfItemMovesOnPerLoopMode() throws Exception {
		// Mode 0 moves on and closes after the last item, mode 1 wraps from last to first, mode 5
		// closes after the first item, mode 3 replays the same item, and mode 2 may land on
		// either.
		assertEquals("1 /sdcard/b.mp4 playing true", endOfItem(0, 0));
		assertEquals("closed /sdcard/b.mp4", endOfItem(0, 1));
		assertEquals("0 /sdcard/a.mp4 playing true", endOfItem(1, 1));
		assertEquals("closed /sdcard/a.mp4", endOfItem(5, 0));
		assertEquals("1 /sdcard/b.mp4 playing true", endOfItem(3, 1));
		assertTrue(endOfItem(2, 0).matches("[01] /sdcard/[ab].mp4 playing true"));
	}

	@Test
	public void nextItemOpensWithItsOwnTrackSubtitleAndDecodeParams() throws Exception {
		final PlayerStateData data = list("/sdcard/a.mp4", "/sdcard/b.mp4");
		LocalVideoData next = (LocalVideoData) data.dataList.get(1);
		next.soundTrackSelectedIndex = 2;
		next.subtitleSelectedIndex = 3;
		next.decodePriority = 1;
		WindowCreateLib window = new Host().open(data);
		final List<String> opened = new ArrayList<String>();
		// This is set after open, so only players created for the next item are recorded; it also
		// replaces Host's 1280x720 listener.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				opened.add(data.params);
			}
		});
		play(60);
		awaitTick(window);
		// params holds the next item's track, subtitle and decode priority joined by newlines, set
		// before its player is created.
		assertEquals(Arrays.asList("2\n3\n1"), opened);
	}

	@Test
	public void loopModeFourKeepsPlaybackInSection() throws Exception {
		PlayerStateData data = list("/sdcard/a.mp4");
		data.playerLoopMode = 4;
		data.recyle_partly_start_time = 10;
		data.recyle_partly_end_time = 20;
		WindowCreateLib window = new Host().open(data);
		// The first tick, at 0 s, moves playback to the section start at 10 s.
		awaitTick(window);
		assertEquals(10000, window.mMoboVideoView.getCurrentPosition());
		play(15);
		awaitTick(window);
		// 15 s more passes the 20 s end, and the next tick sends playback back to 10 s.
		assertEquals(10000, window.mMoboVideoView.getCurrentPosition());
	}

	@Test
	public void hardDecodeFailureRecordsSoftModeOtherFailuresToastAndMoveOn() throws Exception {
		PlayerStateData data = list("/sdcard/a.mp4", "/sdcard/b.mp4");
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource("/sdcard/a.mp4")).scheduleErrorAtOffset(1000, 1, 0);
		WindowCreateLib window = new Host().open(data);
		play(2);
		// a.mp4 was in hard mode, so the failure only records soft for the item: the index stays 0
		// and no toast shows.
		assertEquals(LocalDecodeModelLib.decode_mode_soft, ((LocalVideoData) data.dataList.get(0)).lastDecodeMode);
		assertEquals(0, data.currentIndex);
		assertNull(ShadowToast.getLatestToast());

		LocalVideoData unreadable = new LocalVideoData();
		unreadable.absPath = "/sdcard/c.avi";
		PlayerStateData second = list("/sdcard/b.mp4");
		// c.avi is not registered with the fake player and its extension gives soft mode, so its
		// failure shows a toast naming the path and moves on to index 1.
		second.dataList.add(0, unreadable);
		new Host().open(second);
		assertEquals("文件播放失败：/sdcard/c.avi", ShadowToast.getTextOfLatestToast());
		assertEquals(1, second.currentIndex);
	}

	@Test
	public void screenOffPausesAndUnlockResumesUnlessPlayAfterScreenOff() {
		Host host = new Host();
		PlayerStateData data = list("/sdcard/a.mp4");
		WindowCreateLib window = host.open(data);
		host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(window.mMoboVideoView.isPlaying());
		host.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(window.mMoboVideoView.isPlaying());

		// The flag is changed after the window opened and is still honoured, so it is read at each
		// screen-off.
		data.isPlayAfterScreenOff = true;
		host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(window.mMoboVideoView.isPlaying());
	}

	@Test
	public void ringingCallMinimizesAndHangingUpRestores() {
		Host host = new Host();
		WindowCreateLib window = host.open(list("/sdcard/a.mp4"));
		TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call hides and pauses the window; going idle shows it and plays again.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		idle();
		assertEquals(View.GONE, window.layout.getVisibility());
		assertFalse(window.mMoboVideoView.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		idle();
		assertEquals(View.VISIBLE, window.layout.getVisibility());
		assertTrue(window.mMoboVideoView.isPlaying());
	}

	@Test
	public void newWindowGoesBelowLastOrToNewColumnAndCloneSitsOnIt() {
		Host host = new Host();
		WindowCreateLib first = host.open(list("/sdcard/a.mp4"));
		WindowCreateLib second = new WindowCreateLib(host.activity, list("/sdcard/b.mp4"), false, false);
		second.mWindowParams.addNew(first.mWindowParams);
		second.addVideoView(8);
		idle();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) second.layout.getLayoutParams();
		// The first window is 270x151 at 0,40, so the second goes below it after a 5 px gap:
		// 40+151+5 = 196.
		assertEquals("0,196 270x151", params.x + "," + params.y + " " + params.width + "x" + params.height);

		WindowCreateLib.WindowParams third = new WindowCreateLib(host.activity, list("/sdcard/c.mp4"), false, false).mWindowParams;
		third.addNew(second.mWindowParams);
		// Below the second window there is no room for another 151-pixel row starting at 352, so
		// the third starts a new column at 270+5 = 275, back at y 40.
		assertEquals("275,40", third.x + "," + third.y);
		third.clone(first.mWindowParams);
		// clone copies the first window's place and size.
		assertEquals("0,40 270x151", third.x + "," + third.y + " " + third.windowWidth + "x" + third.windowHeight);
	}
}
