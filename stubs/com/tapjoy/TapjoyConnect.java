// Stand-in for Tapjoy's ad SDK (an ad service, not rebuilt): it keeps what it is told, answers a
// display ad request with a plain banner View of the set size, and logs offers and actions.
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect sInstance = null;

	private final Context mContext;
	private String mBannerAdSize = null;
	private int mBannerX = 0;
	private int mBannerY = 0;
	private View mBannerAdView = null;

	private TapjoyConnect(Context context) {
		mContext = context;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "connect " + appId);
		sInstance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void enablePaidAppWithActionID(String actionId) {
		Log.i(TAG, "paid app action " + actionId);
	}

	public void setUserID(String userId) {
		Log.i(TAG, "user id " + userId);
	}

	public void setBannerAdSize(String size) {
		mBannerAdSize = size;
	}

	public void setBannerAdPosition(int x, int y) {
		mBannerX = x;
		mBannerY = y;
	}

	public int getBannerX() {
		return mBannerX;
	}

	public int getBannerY() {
		return mBannerY;
	}

	/**
	 * Answers at once with a blank blue View of the set size, unlike Tapjoy's SDK, which fetches
	 * an ad over the network and notifies later.
	 */
	public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
		String[] size = String.valueOf(mBannerAdSize).split("x");
		if (size.length != 2 || !size[0].matches("\\d+") || !size[1].matches("\\d+")) {
			notifier.getDisplayAdResponseFailed("Invalid banner size: " + mBannerAdSize);
			return;
		}
		mBannerAdView = new View(mContext);
		mBannerAdView.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]),
				Integer.parseInt(size[1])));
		mBannerAdView.setBackgroundColor(Color.BLUE);
		notifier.getDisplayAdResponse(mBannerAdView);
	}

	public View getBannerAdView() {
		return mBannerAdView;
	}

	public void showOffers() {
		Log.i(TAG, "show offers");
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "action complete " + actionId);
	}
}
