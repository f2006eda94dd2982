/*
 * Runs once on its own thread to do one of two jobs. The info job reads a remote JSON that may
 * replace the banner ad id and the ad URL. The picture job rebuilds head and body bitmaps for
 * table positions 0 to 3. For this it fetches a photo index, which a reset skips, and picks a
 * random photo for each changed position. It crops each photo square, scales it to a head and a
 * body bitmap, saves both as private JPEG files, and collects them in fresh maps that are handed
 * to the game thread with replaceHeadBodyCache. The finally block always hides the progress
 * overlay and shuts down the HTTP client.
 */
package com.garritix.mahjong.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garritix.mahjong.MahjongThread;
import com.garritix.mahjong.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import play.games.mahjong.free.pp.MahjongChina;

public class ChangeHeadThread extends Thread {

	private static final String PHOTOS_URL = "http://photos.mahjong.example/img/";
	private static final String PHOTOS_JSON_URL = "http://photos.mahjong.example/photos.json";
	private static final String INFO_JSON_URL = "http://photos.mahjong.example/info.json";
	private MahjongThread mahjongThread;
	/**
	 * Shared by both fetch helpers and shut down in the finally block of run, so an instance
	 * cannot fetch again after its run ends.
	 */
	private HttpClient client = new DefaultHttpClient();
	/**
	 * Chooses the job in run. CHANGE_BOTTOM, CHANGE_LEFT, CHANGE_TOP and CHANGE_RIGHT select
	 * positions 0, 1, 2 and 3 in the switch.
	 */
	private int changeType = 0;
	public static final int CHANGE_ALL = 1;
	public static final int CHANGE_BOTTOM = 2;
	public static final int CHANGE_LEFT = 3;
	public static final int CHANGE_TOP = 4;
	public static final int CHANGE_RIGHT = 5;
	public static final int RESET_ALL = 6;
	public static final int GET_INFO_ALL = 7;

	public ChangeHeadThread(MahjongThread mahjongThread, int changeType) {
		this.mahjongThread = mahjongThread;
		this.changeType = changeType;
	}

	public void run() {
		try {
			// The info job returns early, but the finally block still hides the overlay and closes
			// the client.
			if(changeType == GET_INFO_ALL){
				// The settings for this app sit under the activity's package name in the info
				// JSON.
				String packId = MahjongChina.class.getPackage().getName();
				String infoJson = downloadStringFromUrl(INFO_JSON_URL);
				if(infoJson != null){
					JSONObject jsonObj = new JSONObject(infoJson);
					if(jsonObj != null){
						JSONObject infoObj = jsonObj.optJSONObject(packId);
						if(infoObj != null){
							String adid = infoObj.optString("adid");
							// Only a non-empty id that differs from the current static id is
							// posted. The activity then rebuilds the banner on its UI thread.
							if(adid != null && adid.length() > 0 && !adid.equals(MahjongChina.MY_AD_UNIT_ID)){
								if(mahjongThread!=null&&mahjongThread.mahjongView!=null&&mahjongThread.mahjongView.mainActivity != null)
									mahjongThread.mahjongView.mainActivity.sendAnyMessage(MahjongChina.CHANGE_ADMOB_ID , adid);
							}
							// optString returns an empty string for a missing key, so the length
							// check filters out absent values.
							String adurl = infoObj.optString("adurl");
							if(adurl != null && adurl.length() > 0){
								MahjongThread.AD_URL = adurl;
							}
						}
					}
				}
				return;
			}
			HashMap<Integer, Bitmap> headCache = new HashMap<Integer, Bitmap>();
			HashMap<Integer, Bitmap> bodyCache = new HashMap<Integer, Bitmap>();
			// A reset uses an empty JSON object instead of fetching the photo index.
			String photosJson = changeType == RESET_ALL ? "{}" : downloadStringFromUrl(PHOTOS_JSON_URL);
			Utils.debug_log("change head thread",
					"get json:" + photosJson.length() + " change type:"
							+ changeType);
			JSONObject jsonObj = new JSONObject(photosJson);
			switch (changeType) {
			case CHANGE_ALL:{
				// Every position gets a new random photo, so all four map entries are filled.
				for (int i = 0; i < 4; i++) {
					Bitmap[] headBodyBm = createHeadBodyFile(jsonObj, i);
					headCache.put(i, headBodyBm[0]);
					bodyCache.put(i, headBodyBm[1]);
				}
				break;
			}
			case CHANGE_BOTTOM:{
				downloadByType(headCache, bodyCache, jsonObj, 0);
				break;
			}
			case CHANGE_LEFT:{
				downloadByType(headCache, bodyCache, jsonObj, 1);
				break;
			}
			case CHANGE_TOP:{
				downloadByType(headCache, bodyCache, jsonObj, 2);
				break;
			}
			case CHANGE_RIGHT:{
				downloadByType(headCache, bodyCache, jsonObj, 3);
				break;
			}
			case RESET_ALL:{
				mahjongThread.resetAllHeadBody(headCache, bodyCache);
				break;
			}
			}
			// This is reached only if no exception was thrown, so a failed fetch leaves the game
			// thread's caches as they were.
			mahjongThread.replaceHeadBodyCache(headCache, bodyCache);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(isNotNullActivity())
				mahjongThread.mahjongView.mainActivity
					.sendAnyMessage(MahjongChina.HIDE_PROGRESS_MESSAGE);
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Fills all four entries of both maps, but only loc gets a new photo. For example, loc 2 (top)
	 * refreshes index 2 and copies the game thread's current bitmaps for 0, 1 and 3.
	 */
	public void downloadByType(HashMap<Integer, Bitmap> headCache,
			HashMap<Integer, Bitmap> bodyCache, JSONObject jsonObj, int loc)
			throws Exception {
		Utils.debug_log("downloadByType", "loc:" + loc + " ");
		for (int i = 0; i < 4; i++) {
			if (i == loc) {
				Bitmap[] headBodyBm = createHeadBodyFile(jsonObj, loc);
				headCache.put(loc, headBodyBm[0]);
				bodyCache.put(loc, headBodyBm[1]);
			} else {
				headCache.put(i, mahjongThread.headCache.get(i));
				bodyCache.put(i, mahjongThread.bodyCache.get(i));
			}
		}
	}

	private boolean isNotNullActivity(){
		return mahjongThread!=null&&mahjongThread.mahjongView!=null&&mahjongThread.mahjongView.mainActivity != null;
	}
	private Bitmap[] createHeadBodyFile(JSONObject jsonObj, int index)
			throws Exception {
		// Set ids run from 0 to length minus one, and getJSONArray throws if the key img_<id> is
		// absent. An empty object makes nextInt(0) throw, and run catches that.
		int maxSetId = jsonObj.length();
		Random rand = new Random();
		int setId = rand.nextInt(maxSetId);
		JSONArray arr = jsonObj.getJSONArray("img_" + setId);
		int minImg = arr.getInt(0);
		int maxImg = arr.getInt(1);
		// The array holds an inclusive min and max. For example, [3, 7] gives nextInt(5) + 3,
		// which is one of 3 to 7.
		int imgIndex = rand.nextInt(maxImg - minImg + 1) + minImg;
		String photoURL = PHOTOS_URL + setId + "/img_" + setId + "_" + imgIndex
				+ ".jpg";
		InputStream in = downloadFromUrl(photoURL);
		Bitmap bm = BitmapFactory.decodeStream(in);
		in.close();
		// An undecodable image keeps the current bitmaps for this index and writes no file.
		if (bm == null)
			return new Bitmap[] { mahjongThread.headCache.get(index), mahjongThread.bodyCache.get(index) };
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Keeps the top-left square. For example, a 640x480 photo is cropped to 480x480 starting
		// at the left edge, before scaling to 120 for the head and 150 for the body.
		int resizeWidth = Math.min(width, height);
		int resizeHeight = resizeWidth;
		Bitmap tranBitmap = Bitmap.createBitmap(bm, 0, 0, resizeWidth,
				resizeHeight);

		Bitmap headBm = Utils.createScaledBitmap(tranBitmap, 120, 120, true);
		Bitmap bodyBm = Utils.createScaledBitmap(tranBitmap, 150, 150, true);

		writeBitmapToFile(headBm, "head" + index + ".jpg");
		writeBitmapToFile(bodyBm, "body" + index + ".jpg");

		return new Bitmap[] { headBm, bodyBm };
	}

	/**
	 * Overwrites the app-private file as a JPEG at quality 70. The head<index> and body<index>
	 * names match the position index.
	 */
	private void writeBitmapToFile(Bitmap bm, String filename) throws Exception {
		OutputStream out = mahjongThread.mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
		out.close();
	}

	/**
	 * Returns the open response stream; createHeadBodyFile closes it after decoding.
	 */
	private InputStream downloadFromUrl(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpResponse resp = client.execute(get);
		return resp.getEntity().getContent();
	}

	/**
	 * Reads the whole response body into one string before returning.
	 */
	private String downloadStringFromUrl(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpResponse resp = client.execute(get);
		return EntityUtils.toString(resp.getEntity());
	}
}
