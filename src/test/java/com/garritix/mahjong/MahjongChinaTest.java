/*
 * Drives MahjongChina under Robolectric against the local photo server and checks the screen, the
 * seat caches, the saved files, the panels, the ad banner, the back key and the sound players.
 * Each test starts with a fresh activity whose startup fetch has already set AD_URL and whose
 * ChangeHeadThreads have ended. Work from background threads only becomes visible after the main
 * looper is idled, so the helpers pair every wait or join with an idle.
 */
package com.garritix.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.garritix.mahjong.thread.ChangeHeadThread;
import com.google.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import photoserver.PhotoServer;
import play.games.mahjong.free.pp.MahjongChina;
import play.games.mahjong.free.pp.R;

@RunWith(RobolectricTestRunner.class)
public class MahjongChinaTest {
	/**
	 * Centre-pixel colour of each seat's default head drawable, in seat order 0 to 3.
	 */
	private static final int[] DEFAULT_COLORS = { 0xFFC83232, 0xFF3250D2, 0xFFE6BE1E, 0xFF963CB4 };
	/**
	 * Written by the create listener on whichever thread makes a player and read by the test
	 * thread, hence a copy-on-write list.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
	private ActivityController<MahjongChina> controller;
	private MahjongChina activity;
	private MahjongView view;

	/** The host's part: the photo server stand-in and the background music that ShadowMediaPlayer is told of. */
	public static void prepareHost() throws Exception {
		// Returns at once if the server is already running, so calling this before every test is
		// harmless.
		PhotoServer.start();
		// Duration 1000 ms and no preparation delay; without this entry the shadow player cannot
		// prepare the background track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://play.games.mahjong.free.pp/"
				+ R.raw.background), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Before
	public void setUp() throws Exception {
		prepareHost();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Static fields can keep values from an earlier test, so both are reset before the
		// activity starts.
		MahjongChina.MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
		MahjongThread.AD_URL = null;
		start();
		// AD_URL being set shows that the startup fetch has finished; joining the fetch threads
		// afterwards keeps them from running into the test.
		waitUntil(() -> MahjongThread.AD_URL != null);
		finishChangeHeadThreads();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * A second call tears down the previous activity first, so a new MahjongView reloads the heads
	 * from the saved files, like a restart of the app.
	 */
	private void start() {
		if (controller != null) {
			tearDown();
		}
		controller = Robolectric.buildActivity(MahjongChina.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.mahjong);
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls of 20 ms, about 10 s, each draining the main looper; it fails if the
		// condition never holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void finishChangeHeadThreads() throws InterruptedException {
		// Only the threads alive at this moment are joined; the following idle delivers the
		// messages they posted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ChangeHeadThread) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int buttonId) throws InterruptedException {
		// The progress layout must show at once after the click and be hidden again once the fetch
		// threads end and their messages are handled.
		activity.findViewById(buttonId).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.progresslayout));
		finishChangeHeadThreads();
		assertEquals(View.GONE, visibility(R.id.progresslayout));
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static int color(Bitmap bm) {
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	private Bitmap drawView() {
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm;
	}

	private void assertSeatColors(Bitmap screen, int... colors) {
		int w = screen.getWidth(), h = screen.getHeight();
		// The same four centres that MahjongView.onDraw uses; the two must change together.
		int[][] seats = { { w / 2, h - 120 }, { 70, h / 2 }, { w / 2, 70 }, { w - 70, h / 2 } };
		for (int i = 0; i < 4; i++) {
			assertEquals("seat " + i, colors[i], screen.getPixel(seats[i][0], seats[i][1]));
		}
	}

	private void assertDefaultHeads(boolean expected) {
		for (int i = 0; i < 4; i++) {
			// With expected false, every one of the four heads must differ from its default
			// colour.
			assertEquals("seat " + i, expected, color(view.thread.headCache.get(i)) == DEFAULT_COLORS[i]);
		}
	}

	private boolean saved(String name) {
		// The files directory is where the thread's openFileInput and deleteFile operate.
		return new File(activity.getFilesDir(), name).exists();
	}

	@Test
	public void startShowsGameScreenWithDefaultHeads() {
		assertSeatColors(drawView(), DEFAULT_COLORS);
		RelativeLayout main = activity.findViewById(R.id.main_layout);
		// The banner is checked as the last child, aligned to the parent's bottom.
		View banner = main.getChildAt(main.getChildCount() - 1);
		assertTrue(banner instanceof AdView);
		assertNotEquals(0, ((RelativeLayout.LayoutParams) banner.getLayoutParams())
				.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(View.GONE, visibility(R.id.changeheadlayout));
		assertEquals(View.GONE, visibility(R.id.progresslayout));
		assertEquals(View.GONE, visibility(R.id.helpwebmain));
		// The analytics tracker here logs the account and page, so the first tracked page must end
		// with the version path.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.endsWith("/version/8.0"));
	}

	@Test
	public void menuOpensChangeHeadPanelAndCancelClosesIt() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// Showing the panel goes through a message, so the looper is idled before checking; cancel
		// hides it without one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(R.id.changeheadlayout));
		activity.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, visibility(R.id.changeheadlayout));
	}

	@Test
	public void changeAllDownloadsSavesAndShowsFourNewHeads() throws Exception {
		click(R.id.btn_change_all);
		assertDefaultHeads(false);
		int[] colors = new int[4];
		for (int i = 0; i < 4; i++) {
			assertEquals(120, view.thread.headCache.get(i).getWidth());
			assertEquals(120, view.thread.headCache.get(i).getHeight());
			assertEquals(150, view.thread.bodyCache.get(i).getHeight());
			assertTrue(saved("head" + i + ".jpg") && saved("body" + i + ".jpg"));
			colors[i] = color(view.thread.headCache.get(i));
		}
		assertSeatColors(drawView(), colors);
		// After a restart the heads still differ from the defaults, so they were loaded from the
		// saved files.
		start();
		assertDefaultHeads(false);
	}

	@Test
	public void changeOneSeatKeepsTheOthers() throws Exception {
		HashMap<Integer, Bitmap> old = view.thread.headCache;
		click(R.id.btn_change_left);
		assertNotEquals(DEFAULT_COLORS[1], color(view.thread.headCache.get(1)));
		// The other seats must keep the very same Bitmap objects, and only seat 1's file is
		// written.
		assertSame(old.get(0), view.thread.headCache.get(0));
		assertSame(old.get(2), view.thread.headCache.get(2));
		assertSame(old.get(3), view.thread.headCache.get(3));
		assertTrue(saved("head1.jpg"));
		assertFalse(saved("head0.jpg"));
	}

	@Test
	public void resetAllBringsBackTheDefaultsForGood() throws Exception {
		click(R.id.btn_change_all);
		click(R.id.btn_reset_all);
		assertDefaultHeads(true);
		assertFalse(saved("head0.jpg") || saved("body3.jpg"));
		start();
		assertDefaultHeads(true);

		click(R.id.btn_change_all);
		// With the server stopped, reset must still restore the defaults, since it only reads
		// drawables and deletes files.
		PhotoServer.stop();
		click(R.id.btn_reset_all);
		assertDefaultHeads(true);
	}

	@Test
	public void messagesDriveThePanelsAndAServerErrorStillHidesProgress() throws Exception {
		int[][] steps = { { MahjongChina.SHOW_PROGRESS_MESSAGE, R.id.progresslayout, View.VISIBLE },
				{ MahjongChina.HIDE_PROGRESS_MESSAGE, R.id.progresslayout, View.GONE },
				{ MahjongChina.SHOW_CHANGE_HEAD_MESSAGE, R.id.changeheadlayout, View.VISIBLE },
				{ MahjongChina.HIDE_CHANGE_HEAD_MESSAGE, R.id.changeheadlayout, View.GONE } };
		for (int[] step : steps) {
			activity.sendAnyMessage(step[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(step[2], visibility(step[1]));
		}
		activity.sendAnyMessage(MahjongChina.LOAD_AD_MESSAGE);
		shadowOf(Looper.getMainLooper()).idle();
		// The load-ad message must set the activity's loadAd flag.
		assertTrue(activity.loadAd);

		PhotoServer.stop();
		HashMap<Integer, Bitmap> old = view.thread.headCache;
		click(R.id.btn_change_all);
		// With the server down, the cache map is left as it was, while click still checks that
		// progress is hidden.
		assertSame(old, view.thread.headCache);
	}

	@Test
	public void infoAtStartReplacesTheAdUnitAndSetsTheAdUrl() {
		assertEquals("stand-in-ad-unit-2", MahjongChina.MY_AD_UNIT_ID);
		assertEquals("http://photos.mahjong.example/ad.html", MahjongThread.AD_URL);
		RelativeLayout main = activity.findViewById(R.id.main_layout);
		int banners = 0;
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof AdView) {
				banners++;
				assertEquals("stand-in-ad-unit-2", ((AdView) main.getChildAt(i)).getText().toString());
			}
		}
		// Exactly one banner must exist, and its text shows the ad unit id it was loaded with.
		assertEquals(1, banners);
	}

	private void pressBack() {
		// Both down and up are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backOpensTheAdUrlOnlyWhenSetAndEnds() {
		pressBack();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MahjongThread.AD_URL, intent.getDataString());
		assertTrue(activity.isFinishing());

		PhotoServer.stop();
		// The server is stopped and AD_URL cleared before the restart, so the startup fetch cannot
		// set it again; back then opens nothing but still ends the activity.
		MahjongThread.AD_URL = null;
		start();
		pressBack();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsRedrawing() throws Exception {
		waitUntil(() -> shadowOf(view).wasInvalidated());
		controller.pause();
		// 200 ms lets a loop pass already under way finish, after which the flag is cleared and
		// 300 ms, about three loop periods, must pass with no redraw.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(view).clearWasInvalidated();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(view).wasInvalidated());
	}

	@Test
	public void backgroundMusicLoopsAndQueuedSoundsPlay() throws Exception {
		waitUntil(() -> !players.isEmpty() && players.get(0).isPlaying());
		// The first player is the background track, which must loop.
		assertTrue(players.get(0).isLooping());
		// Queuing a sound with volume 0.5 must create a second player that plays at that left
		// volume.
		view.thread.soundThread.playSound(R.raw.background, 0.5f);
		waitUntil(() -> players.size() == 2 && players.get(1).isPlaying());
		assertEquals(0.5f, ((ShadowMediaPlayer) shadowOf(players.get(1))).getLeftVolume(), 0f);
	}
}
