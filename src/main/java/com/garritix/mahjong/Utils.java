/*
 * Thin wrappers over Android's Log and Bitmap.createScaledBitmap, which stretches to the exact
 * size given without keeping the aspect ratio.
 */
package com.garritix.mahjong;

import android.graphics.Bitmap;
import android.util.Log;

public class Utils {

	public static void debug_log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error_log(String tag, Exception e) {
		Log.e(tag, String.valueOf(e), e);
	}

	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
	}
}
