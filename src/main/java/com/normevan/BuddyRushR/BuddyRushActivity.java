/*
 * Hosts the Unity player and connects the game to Tapjoy ads and offers, the Facebook and Nate
 * login plugins, and Google in-app billing, reporting results to the Unity "session" object
 * through UnitySendMessage. onCreate must run first, since it creates the Handler that most public
 * methods post their work to, and the plugins and billing service. Those posted runnables run one
 * after another on that handler's thread, so the Tapjoy and billing fields they change are never
 * changed by two of them at once. Tapjoy calls only act after initializeTapjoy has run; until then
 * they log a warning and do nothing. A purchase goes from requestPurchase through BillingService
 * to onVerifyPurchase, which passes the signed data to Unity, and Unity's answer comes back
 * through verifyFinished to confirm the notifications.
 */
package com.normevan.BuddyRushR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.normevan.BRPlugins.FacebookPlugin.FacebookPlugin;
import com.normevan.BRPlugins.Nate.NatePlugin;
import com.normevan.BRPlugins.PackageSelector;
import com.normevan.billing.BillingService;
import com.normevan.billing.Consts;
import com.normevan.billing.PurchaseObserver;
import com.normevan.billing.ResponseHandler;
import com.normevan.billing.Security;
import com.normevan.billing.util.Base64;
import com.normevan.billing.util.Base64DecoderException;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BuddyRushActivity extends UnityPlayerActivity {
	private static final String TAG = "BuddyRushAndroid";
	private static final String BANNER_SIZE_STRING =
			TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100;

	/**
	 * Created in onCreate, which Android runs on the main thread, so runnables posted here run on
	 * the UI thread where views may be added and removed.
	 */
	private Handler mHandler = null;
	private FacebookPlugin mFacebookPlugin = null;
	private NatePlugin mNatePlugin = null;
	/**
	 * Set by the first call into each plugin and never cleared; onActivityResult uses them to
	 * choose which plugin gets the activity result.
	 */
	private boolean mFacebookPluginUsed = false;
	private boolean mNatePluginUsed = false;

	private boolean	mTapjoyInitialized = false;
	private TapjoyConnect mTapjoyInstance = null;
	/**
	 * Guards showDisplayAd and hideDisplayAd so the banner is added to mTapjoyLayout at most once;
	 * adding a View that already has a parent throws IllegalStateException.
	 */
	private boolean mBannerIsVisible = false;
	/**
	 * Stays null until a display ad loads, so showDisplayAd falls back to the gray dummy view.
	 */
	private View mRealBannerView = null;
	private View mDummyBannerView = null;
	private View mCurrentBannerView = null;
	private LinearLayout mTapjoyLayout = null;
	/**
	 * Set once the PPA action has been reported, so actionComplete is sent at most once per
	 * activity instance.
	 */
	private boolean mTapjoyPPACompleted = false;

	/**
	 * False until onBillingSupported answers the checkBillingSupported call, so a purchase
	 * requested before that answer is reported as failed.
	 */
	private boolean mInAppBillingSupported = false;
	private BuddyRushPurchaseObserver mBuddyRushPurchaseObserver = null;
	private BillingService mBillingService = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		//facebook initialize
		mFacebookPlugin = new FacebookPlugin(this, mHandler);
		mNatePlugin = new NatePlugin(this, mHandler);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		UnityPlayer.UnitySendMessage("session", "SetDeviceId", deviceId);

		// google billing
		mBuddyRushPurchaseObserver = new BuddyRushPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// Registered before checkBillingSupported so the observer is in place for its answer;
		// onStart registers again and onStop unregisters, so purchase callbacks arrive only while
		// the activity is started.
		ResponseHandler.register(mBuddyRushPurchaseObserver);
		mBillingService.checkBillingSupported();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		
		UnityPlayer.UnitySendMessage("session", "TapjoyCallback", "");

		// google billing
		ResponseHandler.register(mBuddyRushPurchaseObserver);
	}

	@Override
	protected final void onStop() {
		super.onStop();

		// google billing
		ResponseHandler.unregister(mBuddyRushPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// google billing
		mBillingService.unbind();
	}

	/*
	 * 
	 * Utils
	 * 
	 */

	public void callButtonPressed() {
		Log.i("Unity", "Call button is pressed.");
	}

	/*
	 * 
	 * Tapjoy
	 * 
	 */

	public void initializeTapjoy() {

		mHandler.post(new Runnable() {
			public void run() {
				// A second call after a successful setup only logs a warning, so the overlay
				// layout and dummy view are built once.
				if (mTapjoyInitialized) {
					Log.w("UnityTest", "Tapjoy is already initialized.");
				} else {
					TapjoyLog.enableLogging(false);
					TapjoyConnect.requestTapjoyConnect(BuddyRushActivity.this,
							"YOUR_TAPJOY_APP_ID",
							"GET_SECRET_KEY_FROM_APP_DASHBOARD");
					mTapjoyInstance = TapjoyConnect.getTapjoyConnectInstance();
					mTapjoyInstance.enablePaidAppWithActionID("YOUR_TAPJOY_PPA_ACTION_ID");
					mTapjoyInstance.setBannerAdSize(BANNER_SIZE_STRING);

					// placeholder banner shown until a real ad is loaded
					mDummyBannerView = new View(BuddyRushActivity.this);
					// The dummy has a fixed size, independent of the Tapjoy banner size.
					ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(PackageSelector.TAPJOY_BANNER_VIEW_WIDTH,
							PackageSelector.TAPJOY_BANNER_VIEW_HEIGHT);
					mDummyBannerView.setLayoutParams(layout);
					mDummyBannerView.setBackgroundColor(Color.GRAY);

					// get screen size
					WindowManager windowManager = (WindowManager) BuddyRushActivity.this.getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = windowManager.getDefaultDisplay().getWidth();
					int screenHeight = windowManager.getDefaultDisplay().getHeight();

					mTapjoyLayout = new LinearLayout(BuddyRushActivity.this);
					// A full-screen overlay above the Unity view; the banner is placed inside it
					// by the padding set in showDisplayAd, not by its own layout params.
					mTapjoyLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
					BuddyRushActivity.this.getWindow().addContentView(mTapjoyLayout,
							new ViewGroup.LayoutParams(screenWidth, screenHeight));

					// Set last, after every Tapjoy field is assigned, so the guards in the other
					// runnables never see a half-built state.
					mTapjoyInitialized = true;
				}
			}
		});
	}

	public void setUserId(final String userId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.setUserID(userId);
				}
			}
		});
	}

	public void moveDisplayAd(final int x, final int y) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.setBannerAdPosition(x, y);
				}
			}
		});
	}

	public void loadDisplayAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					// On success the loaded banner becomes both the real and the current view. If
					// the dummy is already showing, it stays on screen until hideDisplayAd
					// followed by showDisplayAd swaps in the real banner.
					mTapjoyInstance.getDisplayAd(new TapjoyDisplayAdNotifier() {
						public void getDisplayAdResponseFailed(String error) {
							UnityPlayer.UnitySendMessage("session", "ErrorLoadDisplayAd", error);
						}
						public void getDisplayAdResponse(View view) {
							mCurrentBannerView = mRealBannerView = mTapjoyInstance.getBannerAdView();
							UnityPlayer.UnitySendMessage("session", "LoadDisplayAdFinished", "");
						}
					});
				}
			}
		});
	}

	public void showDisplayAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else if (!mBannerIsVisible) {
					if (mRealBannerView != null) {
						mCurrentBannerView = mRealBannerView;
					} else {
						mCurrentBannerView = mDummyBannerView;
					}
					// The banner position stored by moveDisplayAd takes effect only here, so
					// moving a banner that is already visible changes this layout only after a
					// hide and a new show.
					mTapjoyLayout.setPadding(TapjoyConnect.getTapjoyConnectInstance().getBannerX(),
						TapjoyConnect.getTapjoyConnectInstance().getBannerY(), 0, 0);
					mTapjoyLayout.addView(mCurrentBannerView);
					mBannerIsVisible = true;
				}
			}
		});
	}

	public void hideDisplayAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else if (mBannerIsVisible) {
					// The banner is this layout's only child, so clearing all views removes
					// whichever banner (real or dummy) was shown.
					mTapjoyLayout.removeAllViews();
					mBannerIsVisible = false;
				}
			}
		});
	}

	public void showOffer() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
				} else {
					mTapjoyInstance.showOffers();
				}
			}
		});
	}

	public void completePPA() {
		// The outer check skips posting once completed. The inner check is still needed because
		// two quick calls can both queue runnables before either runs; the second then finds the
		// flag set and skips. If Tapjoy is not yet initialized the flag stays false, so a later
		// call can try again.
		if (!mTapjoyPPACompleted) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!mTapjoyInitialized) {
						Log.w("Unity", "Tapjoy is not initialized.");
					} else if (!mTapjoyPPACompleted) {
						mTapjoyPPACompleted = true;
						mTapjoyInstance.actionComplete("YOUR_TAPJOY_PPA_ACTION_ID");
					}
				}
			});
		}
	}

	/*
	 * 
	 * Facebook
	 * 
	 */

	public void requestFriendList() {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			// The flag is set before the request so that an activity result started by the plugin
			// is sent back to it by onActivityResult.
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestFriendList();
		}
	}

	public void requestPublish(String caption, String description, String message, String imageUrl) {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestPublish(caption, description, message, imageUrl);
		}
	}

	public void requestLogout() {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
		} else {
			mFacebookPluginUsed = true;
			mFacebookPlugin.requestLogout();
		}
	}

	/*
	 * 
	 * Cyworld
	 * 
	 */
	
	public void requestFriendListCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			mNatePluginUsed = true;
			mNatePlugin.requestFriendList();
		}
	}

	public void requestLogoutCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
		} else {
			mNatePluginUsed = true;
			mNatePlugin.requestLogout();
		}
	}

	/*
	 * 
	 * InAppBilling
	 * 
	 */

	private class BuddyRushPurchaseObserver extends PurchaseObserver {
		public BuddyRushPurchaseObserver(Handler handler) {
			super(BuddyRushActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			// Written from the observer callback and read in posted runnables.
			mInAppBillingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			if (developerPayload == null) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			} else {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState
						+ ", " + developerPayload);
			}

		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// RESULT_OK only logs; the purchase outcome reaches Unity later through
			// onVerifyPurchase. A cancel and every other code are reported to Unity right away.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
				UnityPlayer.UnitySendMessage("session", "PurchaseCancelled", "");
			} else {
				Log.i(TAG, "purchase failed");
				UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}

		@Override
		public void onVerifyPurchase(final String signedData, final String signature) {
			// Posted to the handler so the check of mInAppBillingSupported happens in the same
			// sequence as the other billing runnables. When billing is unsupported the data is
			// dropped, and when building the JSON fails nothing is sent.
			mHandler.post(new Runnable() {
				public void run() {
					if (mInAppBillingSupported) {
						JSONObject paramObj = new JSONObject();
						try {
							paramObj.put("signed_data", signedData);
							paramObj.put("signature", signature);
						} catch (JSONException e) {
							return;
						}
						UnityPlayer.UnitySendMessage("session", "GoogleCheckoutVerifyPurchase",
								paramObj.toString());
					}
				}
			});

		}
	}

	public void requestPurchase(final String productId, final String userID) {
		mHandler.post(new Runnable() {
			public void run() {
				// Unity gets the same PurchaseFailed message whether billing is unsupported or
				// BillingService refuses the request.
				if (!mInAppBillingSupported) {
					UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
				} else {
					if (!mBillingService.requestPurchase(productId, userID)) {
						UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
					}
				}
			}
		});
	}

	/**
	 * Expects Base64 text of a JSON object with a long "nonce" and a "notify_ids" string array.
	 * Any decode or parse failure returns silently, leaving the nonce in place and no notification
	 * confirmed. The decoded bytes are turned into text with the platform default charset.
	 */
	public void verifyFinished(final String params) {
		String paramStr;
		try {
			paramStr = new String(Base64.decode(params));
		} catch (Base64DecoderException e) {
			return;
		}

		long nonce;
		String[] notifyIds;
		try {
			JSONObject jObject = new JSONObject(paramStr);
			nonce = jObject.getLong("nonce");
			JSONArray jArray = jObject.getJSONArray("notify_ids");
			int length = jArray.length();

			notifyIds = new String[length];
			// An empty "notify_ids" array gives a zero-length array, which is still sent in the
			// confirm intent below.
			for (int i = 0; i < length; ++i) {
				notifyIds[i] = jArray.getString(i);
			}
		} catch (JSONException e) {
			return;
		}
		// The nonce is removed only after the whole payload has parsed, right before the
		// confirmation is started.
		Security.removeNonce(nonce);

		Intent confirmIntent = new Intent("com.example.dungeons.CONFIRM_NOTIFICATION");
		// The explicit class sends this intent to BillingService, which receives the notification
		// ids in the "notification_id" extra.
		confirmIntent.setClass(this, BillingService.class);
		confirmIntent.putExtra("notification_id", notifyIds);
		startService(confirmIntent);
	}

	public final String getSystemInfo() {
		// Returns the build fingerprint string that identifies the device's system build.
		return Build.FINGERPRINT;
	}

	/*
	 * Misc
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Chosen by which plugin has been used, not by requestCode; if both were used, only the
		// Facebook plugin receives the result.
		if (mFacebookPluginUsed) {
			mFacebookPlugin.authorizeCallback(requestCode, resultCode, data);
		} else if (mNatePluginUsed) {
			mNatePlugin.authorizeCallback(requestCode, resultCode, data);
		}
	}

}
