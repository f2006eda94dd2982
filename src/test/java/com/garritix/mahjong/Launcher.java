/*
 * Launches MahjongChina under Robolectric, lets its threads run, then renders the whole window
 * into a bitmap and writes it out as a PNG.
 */
package com.garritix.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import play.games.mahjong.free.pp.MahjongChina;

/** The start (the host's part): runs MahjongChina under Robolectric and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		MahjongChinaTest.prepareHost();
		MahjongChina activity = Robolectric.buildActivity(MahjongChina.class).setup().get();
		// 150 rounds of 20 ms give the background threads about 3 s; idling the main looper each
		// round runs the redraws and messages they post.
		for (int i = 0; i < 150; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bm));
		// The target folder must already exist, because FileOutputStream does not create it.
		try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
