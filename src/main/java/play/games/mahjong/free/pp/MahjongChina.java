/*
 * Hosts the game view in a fullscreen landscape window that keeps the screen on. It also holds a
 * bottom banner ad, a progress overlay and a panel of buttons that start ChangeHeadThread jobs.
 * Background threads change the UI only through sendAnyMessage, which posts to mHandler.
 * handleMessage then runs the matching UI method on the activity's thread. The banner can be
 * rebuilt with a new ad id at run time. Key presses get default handling while the help web view
 * is visible; otherwise the game view handles them first.
 */
package play.games.mahjong.free.pp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garritix.mahjong.MahjongView;
import com.garritix.mahjong.Utils;
import com.garritix.mahjong.thread.ChangeHeadThread;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class MahjongChina extends Activity {
	public AdView adView;
	private static final String GOOGLE_ANALYTICS = "UA-XXXXXXX-X";
    private GoogleAnalyticsTracker tracker;
	/**
	 * Static, so an id set by changeAdmobId lasts beyond this activity instance for the life of
	 * the process. ChangeHeadThread compares against it before asking for a change.
	 */
	public static String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private MahjongView mahjongView;
	
	//change head start
	ArrayList<ImageView> meList = new ArrayList<ImageView>();
	private LinearLayout progresslayout;

	private Button btn_change_all;

	private Button btn_change_bottom;

	private Button btn_change_left;

	private Button btn_change_top;

	private Button btn_change_right;

	private RelativeLayout changeheadlayout;

	private Button btn_reset_all;

	private Button btn_cancel;
	//change head end
	private RelativeLayout mainLayout;
	private Button btnRemoveAd;
	
	/**
	 * Message codes for sendAnyMessage, each with one case in handleMessage. CHANGE_ADMOB_ID
	 * expects the new id as a String in msg.obj.
	 */
	public static final int LOAD_AD_MESSAGE = 1;
	public static final int SHOW_PROGRESS_MESSAGE = 2;
	public static final int HIDE_PROGRESS_MESSAGE = 3;
	public static final int SHOW_CHANGE_HEAD_MESSAGE = 4;
	public static final int HIDE_CHANGE_HEAD_MESSAGE = 5;
	public static final int CHANGE_ADMOB_ID = 6;
	/**
	 * Created with the activity, so handleMessage runs on the UI thread. Codes without a case are
	 * ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOAD_AD_MESSAGE:
				loadAd();
				break;
			case SHOW_PROGRESS_MESSAGE:
				showProgress();
				break;
			case HIDE_PROGRESS_MESSAGE:
				hideProgress();
				break;
			case SHOW_CHANGE_HEAD_MESSAGE:
				showChangeHead();
				break;
			case HIDE_CHANGE_HEAD_MESSAGE:
				hideChangeHead();
				break;
			case CHANGE_ADMOB_ID:
				changeAdmobId((String)msg.obj);
				break;
			}
			
		}
	};

	/**
	 * Set only by loadAd, when LOAD_AD_MESSAGE arrives, and never cleared in this class.
	 */
	public boolean loadAd = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.debug_log("onCreate", "enter...........................");
		// requestWindowFeature must come before setContentView, and this order keeps that.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		
        try {
            tracker = GoogleAnalyticsTracker.getInstance();
            // If analytics fails to start, the error is printed and startup goes on; trackPage
            // checks for a null tracker.
            tracker.start(GOOGLE_ANALYTICS,5, this);
            trackPage("/version/8.0");
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Views can be looked up only after setContentView. The game view gets a back reference so
		// its threads can call sendAnyMessage.
		progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
		initChangeHeadButtons();
		mahjongView = (MahjongView)findViewById(R.id.mahjong);
		mahjongView.mainActivity=this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The banner starts with the current static id; a later CHANGE_ADMOB_ID message replaces
		// it.
		initRemoveAd(MY_AD_UNIT_ID);		
		
		Utils.debug_log("onCreate", "end...........................");
		
	}
	
	/**
	 * Each change button shows the progress overlay, then starts a new worker with the game view's
	 * current thread. ChangeHeadThread hides the overlay in its finally block, so every show is
	 * paired with a hide.
	 */
	private void initChangeHeadButtons(){
		changeheadlayout = (RelativeLayout) findViewById(R.id.changeheadlayout);
		btn_change_all = (Button) findViewById(R.id.btn_change_all);
		btn_change_all.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.CHANGE_ALL);
				thread.start();
			}
		});

		btn_change_bottom = (Button) findViewById(R.id.btn_change_bottom);
		btn_change_bottom.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.CHANGE_BOTTOM);
				thread.start();
			}
		});

		btn_change_left = (Button) findViewById(R.id.btn_change_left);
		btn_change_left.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.CHANGE_LEFT);
				thread.start();
			}
		});

		btn_change_top = (Button) findViewById(R.id.btn_change_top);
		btn_change_top.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.CHANGE_TOP);
				thread.start();
			}
		});

		btn_change_right = (Button) findViewById(R.id.btn_change_right);
		btn_change_right.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.CHANGE_RIGHT);
				thread.start();
			}
		});

		btn_reset_all = (Button) findViewById(R.id.btn_reset_all);
		btn_reset_all.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showProgress();
				ChangeHeadThread thread = new ChangeHeadThread(
						mahjongView.thread, ChangeHeadThread.RESET_ALL);
				thread.start();
			}
		});

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Cancel only hides the panel; a worker already started keeps running.
				hideChangeHead();
			}
		});
	}
	

	/**
	 * Reached through the handler, so it runs on the UI thread. It destroys the old banner and
	 * sets adView to null, which lets the null check in initRemoveAd build a new banner with the
	 * new id.
	 */
	public void changeAdmobId(String adId){
		Utils.debug_log("changeAdmobId", "change id from "+ MY_AD_UNIT_ID +" to :" + adId);
		if(adView != null){
			mainLayout.removeView(adView);
			adView.destroy();
			adView = null;
			
		}
		MY_AD_UNIT_ID = adId;
		this.initRemoveAd(adId);
	}

	/**
	 * Does nothing while a banner exists. Otherwise it places a banner at the bottom centre of
	 * main_layout and requests an ad at once.
	 */
	private void initRemoveAd(String adId) {
		if (adView == null) {
			adView = new AdView(this, AdSize.BANNER, adId);
			mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			adView.setLayoutParams(params);
			mainLayout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW; this method does not finish the activity
	 * itself.
	 */
	public void goUrlAndExit(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	public void hideChangeHead() {
		changeheadlayout.setVisibility(View.GONE);
	}

	public void showChangeHead() {
		changeheadlayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Variant for messages that carry no payload.
	 */
	public void sendAnyMessage(int anyMsg){
		sendAnyMessage(anyMsg, null);
	}

	/**
	 * Can be called from any thread. The message is queued and handled later on the handler's
	 * thread, so the caller does not wait for the UI change.
	 */
	public void sendAnyMessage(int anyMsg , Object obj){
		Message msg = new Message();
		msg.what = anyMsg;
		msg.obj = obj;
		this.mHandler.sendMessage(msg);
	}
	
	public void loadAd(){
		this.loadAd = true;
	}
	/**
	 * Touches a view, so it must run on the UI thread; worker threads send SHOW_PROGRESS_MESSAGE
	 * or HIDE_PROGRESS_MESSAGE instead.
	 */
	public void showProgress(){
		this.progresslayout.setVisibility(View.VISIBLE);
	}
	public void hideProgress(){
		this.progresslayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		Utils.debug_log("onDestroy", "enter");

		// Releases the banner before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.debug_log("onConfigurationChanged", newConfig.toString());
	}

	@Override
	protected void onPause() {
		Utils.debug_log("onPause", "enter");
		super.onPause();
		if (mahjongView != null) {
			if (mahjongView.thread != null) {
				mahjongView.thread.pause();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (mahjongView != null) {
			WebView helpweb = (WebView) findViewById(R.id.helpwebmain);
			if (helpweb.getVisibility() == View.VISIBLE) {
				Utils.debug_log("onKeyDown", "webview keyCode:" + keyCode);
				result = super.onKeyDown(keyCode, event);
			} else {
				result = mahjongView.onKeyDown(keyCode, event);
				if (!result) {
					result = super.onKeyDown(keyCode, event);
				}
			}
		}

		return result;
	}
	
	
    /**
     * Tracker errors are printed rather than thrown, so page tracking does not interrupt the
     * caller.
     */
    public void trackPage(String url) {
        try {
            if (tracker != null)
                tracker.trackPageView(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
