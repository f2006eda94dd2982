// Stand-in for the analytics service's tracker: it writes each tracked page to the log instead of sending it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, accountId + " " + pageUrl);
	}

	public void stop() {
		accountId = null;
	}
}
