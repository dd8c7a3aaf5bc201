/*
 * Hosts the Unity player and gives it native services: in-app billing, Tapjoy banners and offers,
 * Facebook requests, and Nate login, logout and payment. Results go back to the Unity object
 * "session" through UnityPlayer.UnitySendMessage. onCreate builds the shared Handler, both
 * plugins, the BillingService and the purchase observer. The Tapjoy and purchase methods post
 * their work to that Handler so it runs on the activity's thread, and each Tapjoy method does
 * nothing until initializeTapjoy has run. Billing support is learned later through the observer,
 * and onActivityResult routes returned results to whichever plugin was used.
 */
package com.normevan.BuddyRushCyworld;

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
	private static final String TAG 					= "BuddyRushAndroid";
	private static final String BANNER_SIZE_STRING		= TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100;

	/**
	 * Created in onCreate, so it is bound to the activity's main thread; posting to it moves calls
	 * that arrive on other threads onto that thread.
	 */
	private Handler mHandler = null;

	private FacebookPlugin mFacebookPlugin = null;
	private NatePlugin mNatePlugin = null;
	
	/**
	 * Set by any Facebook or Nate request and never cleared. onActivityResult checks Facebook
	 * first, so once a Facebook request has been made, results no longer reach the Nate plugin.
	 */
	private boolean mFacebookPluginUsed = false;
	private boolean mNatePluginUsed = false;
	
	private boolean mTapjoyInitialized = false;
	private TapjoyConnect mTapjoyInstance = null;
	/**
	 * Tells whether a banner view is currently inside mTapjoyLayout, so showDisplayAd adds a view
	 * only when none is shown and hideDisplayAd removes only when one is.
	 */
	private boolean mBannerIsVisible = false;
	/**
	 * mRealBannerView is the Tapjoy banner stored after a successful load, mDummyBannerView is a
	 * gray placeholder shown until then, and mCurrentBannerView is whichever was chosen last.
	 */
	private View mRealBannerView = null;
	private View mDummyBannerView = null;
	private View mCurrentBannerView = null;
	private LinearLayout mTapjoyLayout = null;
	private boolean mTapjoyPPACompleted = false;
	
	/**
	 * Stays false until the observer's onBillingSupported reports support, so any purchase
	 * requested before that answer fails at once.
	 */
	private boolean mInAppBillingSupported = false;
	private BuddyRushPurchaseObserver mBuddyRushPurchaseObserver = null;
	private BillingService mBillingService = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		mFacebookPlugin = new FacebookPlugin(this, mHandler);
		mNatePlugin = new NatePlugin(this, mHandler);

		// Device ID 를 얻어 unity에 전달
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		// The device id is handed to Unity exactly as the TelephonyManager returns it.
		UnityPlayer.UnitySendMessage("session", "SetDeviceId", deviceId);
		
		////////////////
		// Initialize //
		////////////////
		
		mBuddyRushPurchaseObserver = new BuddyRushPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
        ResponseHandler.register(mBuddyRushPurchaseObserver);

        // The answer comes back asynchronously through
        // BuddyRushPurchaseObserver.onBillingSupported, not from this call.
        mBillingService.checkBillingSupported();
	}
	
	@Override
	protected final void onStart() {
		super.onStart();

		// Sent with an empty argument on every start of the activity.
		UnityPlayer.UnitySendMessage("session", "TapjoyCallback", "");
		
		// onStart registers the observer and onStop unregisters it, so billing responses are
		// delivered to it only between those two calls.
		ResponseHandler.register(mBuddyRushPurchaseObserver);
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		
		ResponseHandler.unregister(mBuddyRushPurchaseObserver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the BillingService connection opened by setContext and checkBillingSupported.
		mBillingService.unbind();
	}

	/**
	 * Call Button을 눌렀을때 호출한다
	 */
	public void callButtonPressed() {
		Log.i("Unity", "Call button is pressed.");
	}

	/**
	 * Runs on the Handler. It sends PurchaseFailed when billing is unsupported or
	 * BillingService.requestPurchase returns false; otherwise the outcome arrives later in
	 * onRequestPurchaseResponse.
	 */
	public void requestPurchase(final String productId, final String userID) {
		mHandler.post(new Runnable() {
            public void run() {
            	if (!mInAppBillingSupported) {
            		UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
            	}
            	else if (!mBillingService.requestPurchase(productId, userID)) {
            		UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
            	}
            }
        });
	}
	
	/**
	 * Expects Base64 of JSON such as {"nonce":5,"notify_ids":["a","b"]}. A decode or parse failure
	 * returns silently, with no nonce removed and no notification confirmed. On success, nonce 5
	 * is removed from Security and BillingService is started with ids ["a","b"] to confirm.
	 */
	public void verifyFinished(String paramBase64) {
		String paramStr;
		try {
			// The decoded bytes are turned into text with the platform's default charset.
			paramStr = new String(Base64.decode(paramBase64));
		} catch (Base64DecoderException e) {
			return;
		}

		long nonce;
		String[] notifyIds;
		try {
			JSONObject param = new JSONObject(paramStr);
			nonce = param.getLong("nonce");
			
			final JSONArray jsonNotifyIds = param.getJSONArray("notify_ids");
			int idListLength = jsonNotifyIds.length();
			notifyIds = new String[idListLength];
			for (int i = 0; i < idListLength; i++) {
				notifyIds[i] = jsonNotifyIds.getString(i);
			}
		}
		catch (JSONException e) {
			return;
		}
		
		Security.removeNonce(nonce);

		Intent intent = new Intent("com.example.dungeons.CONFIRM_NOTIFICATION");
		intent.setClass(this, BillingService.class);
		intent.putExtra("notification_id", notifyIds);
		startService(intent);
	}

	/**
	 * The steps depend on their order: requestTapjoyConnect must run before
	 * getTapjoyConnectInstance, and each later step uses that instance. A second call only logs
	 * and returns.
	 */
	public void initializeTapjoy() {
		mHandler.post(new Runnable() {
			public void run() {
				// Tapjoy 초기화 1 : 이미 실행됬는지 확인
				if (mTapjoyInitialized) {
					Log.w("UnityTest", "Tapjoy is already initialized.");
					return;
				}

				// Tapjoy 초기화 2 : Logging 설정. release에서는 false로.
				TapjoyLog.enableLogging(false);
				
				// Tapjoy 초기화 3 : Tapjoy 연결.
				TapjoyConnect.requestTapjoyConnect(BuddyRushActivity.this, "TAPJOY_APP_ID", "GET_SECRET_KEY_FROM_APP_DASHBOARD");
				
				// Tapjoy 초기화 4 : 사용할 Tapjoy Instance 얻기.
				mTapjoyInstance = TapjoyConnect.getTapjoyConnectInstance();
				
				// Tapjoy 초기화 5 : Paid App 추가.
				mTapjoyInstance.enablePaidAppWithActionID("TAPJOY_PPA_ACTION_ID");
				
				// Tapjoy 초기화 6 : 광고 크기 설정.
				mTapjoyInstance.setBannerAdSize(BANNER_SIZE_STRING);
				
				// Tapjoy 초기화 7 : 광고 뷰 생성 및 저장.
				mDummyBannerView = new View(BuddyRushActivity.this);
				ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(PackageSelector.TAPJOY_BANNER_VIEW_WIDTH,
						PackageSelector.TAPJOY_BANNER_VIEW_HEIGHT);
				mDummyBannerView.setLayoutParams(layout);
				mDummyBannerView.setBackgroundColor(Color.GRAY);
				
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		        // Display size in pixels when Tapjoy is initialized; the full-screen layout added
		        // here holds the banner that showDisplayAd places later.
		        int screenWidth = windowManager.getDefaultDisplay().getWidth();
		        int screenHeight = windowManager.getDefaultDisplay().getHeight();
				mTapjoyLayout = new LinearLayout(BuddyRushActivity.this);
				mTapjoyLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
				getWindow().addContentView(mTapjoyLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));
				
				// Set last, so the other methods that check it can rely on both mTapjoyInstance
				// and mTapjoyLayout existing.
				mTapjoyInitialized = true;
			}
		});
	}
	
	public void setUserId(final String userId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
					return ;
				}
				
				mTapjoyInstance.setUserID(userId);
			}
		});
	}
	
	public void moveDisplayAd(final int x, final int y) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
					return ;
				}
				
				// Only stores the position; showDisplayAd reads it back as padding, so moving
				// takes effect at the next show.
				mTapjoyInstance.setBannerAdPosition(x, y);
			}
		});
	}

	public void loadDisplayAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
					return ;
				}
				
				mTapjoyInstance.getDisplayAd(new TapjoyDisplayAdNotifier() {
					public void getDisplayAdResponseFailed(String error) {
						UnityPlayer.UnitySendMessage("session", "ErrorLoadDisplayAd", error);
					}
					
					public void getDisplayAdResponse(View adView) {
						// Stores the instance's banner view rather than the adView argument. A
						// banner already shown is not swapped until it is hidden and shown again.
						mCurrentBannerView = mRealBannerView = mTapjoyInstance.getBannerAdView();
						UnityPlayer.UnitySendMessage("session", "LoadDisplayAdFinished", "");
					}
				});
			}
		});
	}
	
	public void showDisplayAd() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mTapjoyInitialized) {
					Log.w("Unity", "Tapjoy is not initialized.");
					return ;
				}
				
				// Chooses the loaded banner, or the gray placeholder if none has loaded, and
				// offsets it with padding. For example, after moveDisplayAd(20, 40) the view sits
				// 20 pixels from the left and 40 from the top.
				if (!mBannerIsVisible) {
					if (mRealBannerView != null) {
						mCurrentBannerView = mRealBannerView;
					} else {
						mCurrentBannerView = mDummyBannerView;
					}
					mTapjoyLayout.setPadding(
							TapjoyConnect.getTapjoyConnectInstance().getBannerX(), 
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
					return ;
				}
				
				if (mBannerIsVisible) {
					// Removes every child view, whichever banner was added.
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
					return ;
				}
				
				mTapjoyInstance.showOffers();
			}
		});
	}
	
	/**
	 * The outer check skips posting once the action is done. The inner check on the Handler thread
	 * keeps actionComplete to a single run when several posts are queued. If Tapjoy is not yet
	 * initialized, the flag stays false, so a later call tries again.
	 */
	public void completePPA() {
		if (!mTapjoyPPACompleted) {
			mHandler.post(new Runnable() {
				public void run() {
					if (!mTapjoyInitialized) {
						Log.w("Unity", "Tapjoy is not initialized.");
						return ;
					}
					
					if (!mTapjoyPPACompleted) {
						mTapjoyPPACompleted = true;
						mTapjoyInstance.actionComplete("TAPJOY_PPA_ACTION_ID");
					}
				}
			});
		}
	}
	
	/**
	 * Facebook Plugin 관련 메소드
	 * 페이스북의 친구 정보를 가져온다.
	 */
	public void requestFriendList() {
		// Unlike the Tapjoy methods, the Facebook and Nate requests run on the caller's thread
		// without the Handler.
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
			return ;
		}

		// Marks Facebook as used so onActivityResult forwards results to this plugin.
		mFacebookPluginUsed = true;
		mFacebookPlugin.requestFriendList();
	}
	
	public void requestPublish(String caption, String description, String message, String imageUrl) {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
			return ;
		}
		
		mFacebookPluginUsed = true;
		mFacebookPlugin.requestPublish(caption, description, message, imageUrl);
	}
	
	public void requestLogout() {
		if (mFacebookPlugin == null) {
			Log.w("Unity", "Facebook Plugin isn't initialized yet.");
			return ;
		}
		
		mFacebookPluginUsed = true;
		mFacebookPlugin.requestLogout();
	}
	
	/**
	 * Cyworld Plugin 관련 메소드
	 */
	public void requestFriendListCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
			return ;
		}
		
		mNatePluginUsed = true;
		mNatePlugin.requestFriendList();
	}
	
	public void requestLogoutCyworld() {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
			return ;
		}

		mNatePluginUsed = true;
		mNatePlugin.requestLogout();
	}

	/**
	 * 결재 관련
	 * 
	 */

	public void requestPaymentCyworld(String type, String itemId, String name, String dotori, String thumbnail, String passthrough, String callback) {
		if (mNatePlugin == null) {
			Log.w("Unity", "Cyworld Plugin isn't initialized yet.");
			return ;
		}
		
		mNatePluginUsed = true;
		// The payment fields are passed unchanged to NatePlugin.
		mNatePlugin.requestPayment(type, itemId, name, dotori, thumbnail, passthrough, callback);
	}

	
	/**
	 * System Information 얻기.
	 * Build.FINGERPRINT를 문자열로 리턴합니다.
	 */
	public final String getSystemInfo() {
		return Build.FINGERPRINT;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook takes priority; the Nate plugin receives results only if Facebook was never
		// used.
		if (mFacebookPluginUsed) {
			mFacebookPlugin.authorizeCallback(requestCode, resultCode, data);
		}
		else if (mNatePluginUsed) {
			mNatePlugin.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Receives BillingService responses while registered and turns them into Unity messages or log
	 * lines.
	 */
	private class BuddyRushPurchaseObserver extends PurchaseObserver {
		public BuddyRushPurchaseObserver(Handler handler) {
			super(BuddyRushActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			mInAppBillingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (developerPayload == null) {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			} else {
				Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState + ", " + developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);
			// A successful send only logs; Unity hears about this request only on cancel or
			// failure.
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
			// Posted to the Handler. When billing is supported, it sends Unity
			// {"signed_data":…,"signature":…} as GoogleCheckoutVerifyPurchase; otherwise the data
			// is dropped.
			mHandler.post(new Runnable() {
	            public void run() {
	            	if (mInAppBillingSupported) {
		            	JSONObject paramObj = new JSONObject();
		            	try {
		            		paramObj.put("signed_data", signedData);
		            		paramObj.put("signature", signature);
		            	}
		            	catch (JSONException e) {
		            		return ;
		            	}

		            	UnityPlayer.UnitySendMessage("session", "GoogleCheckoutVerifyPurchase", paramObj.toString());
	            	}
	            }
	        });
		}
	}
}
