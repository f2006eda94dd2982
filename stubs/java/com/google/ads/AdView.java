// Stand-in for the ad network's banner view (the real ad service is not rebuilt here):
// a plain banner that shows its ad unit id once an ad is loaded.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.width * density));
		setHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFF202020);
		setTextColor(0xFFFFFFFF);
	}

	public void loadAd(AdRequest request) {
		setText(adUnitId);
	}

	public void destroy() {
		setText(null);
	}
}
