/*
 * Tests ScreenShotLib against a fake 640x360 red frame registered at 2 s of /sdcard/a.mp4. The
 * synchronous call must return and save the frame scaled to the asked size, or return null when no
 * frame exists at the asked time. The asynchronous call must hand its result to the listener on
 * the main thread.
 */
package com.talrolio.moboplayer.android.nil.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotLibTest {
	final Context context = RuntimeEnvironment.getApplication();
	final String savePath = new File(context.getCacheDir(), "shots/a.jpg").getPath();

	public ScreenShotLibTest() {
		Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		// Frame times are microseconds, so 2000000 is the 2 s passed below; nothing is registered
		// at 3 s, which makes the second shot null.
		ShadowMediaMetadataRetriever.addFrame("/sdcard/a.mp4", 2000000L, frame);
	}

	@Test
	public void synchronousShotGivesFrameAtAskedSizeAndSavesIt() {
		Bitmap shot = new ScreenShotLib(context, "/sdcard/a.mp4", savePath, 2, 320, 180).screenShotSynchronous();
		assertEquals("320x180", shot.getWidth() + "x" + shot.getHeight());
		// The centre pixel (160,90) of the scaled shot must still be red, which shows the
		// registered frame was used rather than a blank bitmap.
		assertTrue(Color.red(shot.getPixel(160, 90)) > 200 && Color.green(shot.getPixel(160, 90)) < 50);
		Bitmap saved = BitmapFactory.decodeFile(savePath);
		assertEquals("320x180", saved.getWidth() + "x" + saved.getHeight());

		assertNull(new ScreenShotLib(context, "/sdcard/a.mp4", savePath.replace("a.jpg", "b.jpg"), 3, 320, 180).screenShotSynchronous());
	}

	@Test
	public void asynchronousShotReachesListenerOnMainThread() throws Exception {
		final List<String> calls = new ArrayList<String>();
		new ScreenShotLib(context, "/sdcard/a.mp4", savePath, 2, 320, 180).screenShotAsynchronous(new ScreenShotLib.ScreenShotListener() {
			public void onFinished(String videoPath, String savePath, Bitmap bitmap) {
				calls.add(videoPath + " " + savePath + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
						+ " main " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		});
		// Up to 100 rounds of 50 ms, about 5 s, idling the main looper each time so a result
		// posted there gets run.
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("/sdcard/a.mp4 " + savePath + " 320x180 main true", calls.get(0));
	}
}
