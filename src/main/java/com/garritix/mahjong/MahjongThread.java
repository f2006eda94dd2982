/*
 * Runs the game's redraw loop on its own thread and holds the bitmaps for the four seats. The
 * constructor fills headCache and bodyCache from images saved in the app's private files, falling
 * back to scaled drawables. run() starts a ChangeHeadThread and a SoundThread, then asks the view
 * to redraw about every 100 ms until running is cleared or the thread is interrupted. The UI
 * thread sets running and paused, and swaps or resets the caches through replaceHeadBodyCache and
 * resetAllHeadBody.
 */
package com.garritix.mahjong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garritix.mahjong.thread.ChangeHeadThread;
import com.garritix.mahjong.thread.SoundThread;

import java.io.InputStream;
import java.util.HashMap;

import play.games.mahjong.free.pp.R;

public class MahjongThread extends Thread {
	public static String AD_URL;
	/**
	 * Indexed by seat 0 to 3; bodies reuse the same drawables, only scaled to 150 pixels instead
	 * of 120.
	 */
	private static final int[] DEFAULT_HEADS = { R.drawable.head0, R.drawable.head1, R.drawable.head2, R.drawable.head3 };

	public MahjongView mahjongView;
	public Context mContext;
	public HashMap<Integer, Bitmap> headCache = new HashMap<Integer, Bitmap>();
	public HashMap<Integer, Bitmap> bodyCache = new HashMap<Integer, Bitmap>();
	SoundThread soundThread;
	volatile boolean running = true;
	volatile boolean paused = false;

	public MahjongThread(MahjongView mahjongView) {
		this.mahjongView = mahjongView;
		this.mContext = mahjongView.getContext();
		for (int i = 0; i < 4; i++) {
			headCache.put(i, loadBitmap("head" + i + ".jpg", DEFAULT_HEADS[i], 120));
			bodyCache.put(i, loadBitmap("body" + i + ".jpg", DEFAULT_HEADS[i], 150));
		}
	}

	/**
	 * A missing file throws and a file that does not decode gives null; either way the seat gets
	 * the scaled drawable instead.
	 */
	private Bitmap loadBitmap(String filename, int defaultId, int size) {
		try {
			InputStream in = mContext.openFileInput(filename);
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			if (bm != null) {
				return bm;
			}
		} catch (Exception e) {
			Utils.debug_log("loadBitmap", "no saved " + filename);
		}
		return defaultBitmap(defaultId, size);
	}

	private Bitmap defaultBitmap(int id, int size) {
		return Utils.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), id), size, size, true);
	}

	@Override
	public void run() {
		new ChangeHeadThread(this, ChangeHeadThread.GET_INFO_ALL).start();
		soundThread = new SoundThread(mContext);
		soundThread.start();
		soundThread.playBackSound(R.raw.background);
		// The loop paces itself with sleep, so clearing running takes effect within about 100 ms,
		// and paused only skips the redraw request while the loop keeps ticking.
		while (running) {
			if (!paused) {
				mahjongView.postInvalidate();
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		soundThread.run = false;
	}

	public void pause() {
		paused = true;
	}

	public void resetAllHeadBody(HashMap<Integer, Bitmap> head, HashMap<Integer, Bitmap> body) {
		for (int i = 0; i < 4; i++) {
			head.put(i, defaultBitmap(DEFAULT_HEADS[i], 120));
			body.put(i, defaultBitmap(DEFAULT_HEADS[i], 150));
			// Deleting the saved files makes the next constructor fall back to the drawables, so a
			// reset outlasts a restart.
			mContext.deleteFile("head" + i + ".jpg");
			mContext.deleteFile("body" + i + ".jpg");
		}
	}

	public void replaceHeadBodyCache(HashMap<Integer, Bitmap> head, HashMap<Integer, Bitmap> body) {
		headCache = head;
		bodyCache = body;
	}
}
