/*
 * Draws the table: a green fill with the four seat heads taken from its MahjongThread, whose loop
 * starts when the view is attached and stops when it is detached. Regaining window focus unpauses
 * the loop, and the menu and back keys are routed to the activity held in mainActivity.
 */
package com.garritix.mahjong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;

import play.games.mahjong.free.pp.MahjongChina;

public class MahjongView extends View {
	public MahjongThread thread;
	public MahjongChina mainActivity;

	public MahjongView(Context context, AttributeSet attrs) {
		super(context, attrs);
		thread = new MahjongThread(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		thread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		thread.running = false;
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			thread.paused = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF1E5A32);
		// The map is read once so that a concurrent replaceHeadBodyCache cannot mix old and new
		// maps within one frame.
		HashMap<Integer, Bitmap> heads = thread.headCache;
		int w = getWidth(), h = getHeight();
		// seats: 0 bottom (above the ad banner), 1 left, 2 top, 3 right
		drawHead(canvas, heads.get(0), w / 2, h - 120);
		drawHead(canvas, heads.get(1), 70, h / 2);
		drawHead(canvas, heads.get(2), w / 2, 70);
		drawHead(canvas, heads.get(3), w - 70, h / 2);
	}

	/**
	 * Centres the bitmap on the point; for example a 120-pixel head at x 540 starts at x 480. A
	 * null seat is skipped.
	 */
	private void drawHead(Canvas canvas, Bitmap head, int centerX, int centerY) {
		if (head != null) {
			canvas.drawBitmap(head, centerX - head.getWidth() / 2, centerY - head.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mainActivity.sendAnyMessage(MahjongChina.SHOW_CHANGE_HEAD_MESSAGE);
			return true;
		}
		// Returns false even after opening the URL, so the back key still gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && MahjongThread.AD_URL != null) {
			mainActivity.goUrlAndExit(MahjongThread.AD_URL);
		}
		return false;
	}
}
