/*
 * Connects Unity's Cyworld calls to the Nate login, friend list and payment activities. Each
 * request is posted to the handler. It starts OauthLogin when no token is held, and the result
 * that comes back through authorizeCallback either reports a failure to the Unity "session" object
 * or resumes the request that was waiting. The token and uid are set by a successful login and
 * cleared by requestLogout. A payment's intent is built in mPaymentIntent before any login and is
 * completed with the token and uid in startPayment. Friend lists are fetched from the API on a
 * separate thread and sent as one comma-separated string.
 */
package com.normevan.BRPlugins.Nate;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cyworld (Nate) for Unity: login in OauthLogin, the friend list from the Nate API, and payments
 * in Payment. Results go back to the "session" object under the names FacebookPlugin uses. The
 * API's address is the system property "nate.api".
 */
public class NatePlugin {

	/**
	 * These codes let authorizeCallback tell which started activity answered, and which request a
	 * login was started for.
	 */
	private static final int REQUEST_LOGIN_FOR_FRIENDS = 0x4e01;
	private static final int REQUEST_LOGIN_FOR_PAYMENT = 0x4e02;
	private static final int REQUEST_PAYMENT = 0x4e03;

	private Activity mActivity;
	private Handler mHandler;

	/**
	 * Null means not logged in: authorizeCallback sets both fields after a successful login, and
	 * requestLogout clears them.
	 */
	private String mAccessToken = null;
	private String mUid = null;
	/** The payment waiting for the login; its extras lack only the token and uid. */
	private Intent mPaymentIntent = null;

	public NatePlugin(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public void requestFriendList() {
		// Posting runs the check and the activity start on the handler's thread, in order with the
		// other posted requests.
		mHandler.post(new Runnable() {
			public void run() {
				if (mAccessToken == null) {
					mActivity.startActivityForResult(new Intent(mActivity, OauthLogin.class),
							REQUEST_LOGIN_FOR_FRIENDS);
				} else {
					requestFriends();
				}
			}
		});
	}

	public void requestPayment(final String type, final String itemId, final String name,
			final String dotori, final String thumbnail, final String passthrough, final String callback) {
		mHandler.post(new Runnable() {
			public void run() {
				// Replaced on each call, so a second payment requested while a login is pending
				// overwrites the first.
				mPaymentIntent = new Intent(mActivity, Payment.class);
				mPaymentIntent.putExtra("type", type);
				mPaymentIntent.putExtra("itemId", itemId);
				mPaymentIntent.putExtra("name", name);
				mPaymentIntent.putExtra("dotori", dotori);
				mPaymentIntent.putExtra("thumbnail", thumbnail);
				mPaymentIntent.putExtra("passthrough", passthrough);
				mPaymentIntent.putExtra("callback", callback);
				if (mAccessToken == null) {
					mActivity.startActivityForResult(new Intent(mActivity, OauthLogin.class),
							REQUEST_LOGIN_FOR_PAYMENT);
				} else {
					startPayment();
				}
			}
		});
	}

	public void requestLogout() {
		mHandler.post(new Runnable() {
			public void run() {
				mAccessToken = null;
				mUid = null;
			}
		});
	}

	/** Pass results from the activity's onActivityResult through here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// For a payment result, a cancel is reported first. Otherwise only the after_payment extra
		// marks success, so an OK result without it reports PurchaseFailed.
		if (requestCode == REQUEST_PAYMENT) {
			if (resultCode == Activity.RESULT_CANCELED) {
				UnityPlayer.UnitySendMessage("session", "PurchaseCancelled", "");
			} else if (data.getBooleanExtra("after_payment", false)) {
				UnityPlayer.UnitySendMessage("session", "PurchaseFinished", "");
			} else {
				UnityPlayer.UnitySendMessage("session", "PurchaseFailed", "");
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_FRIENDS || requestCode == REQUEST_LOGIN_FOR_PAYMENT) {
			boolean forFriends = requestCode == REQUEST_LOGIN_FOR_FRIENDS;
			// Any non-OK login result ends the waiting request: friends get ErrorGetAppUsers with
			// "Login Canceled", and payment gets an empty PurchaseFailed.
			if (resultCode != Activity.RESULT_OK) {
				UnityPlayer.UnitySendMessage("session", forFriends ? "ErrorGetAppUsers" : "PurchaseFailed",
						forFriends ? "Login Canceled" : "");
				return;
			}
			// OauthLogin returns RESULT_OK only when the callback carried access_token; uid is
			// read the same way and may still be null.
			mAccessToken = data.getStringExtra("access_token");
			mUid = data.getStringExtra("uid");
			if (forFriends) {
				requestFriends();
			} else {
				startPayment();
			}
		}
	}

	/**
	 * Needs mPaymentIntent from requestPayment; the token and uid are added last, so a payment
	 * that waited for a login gets the new values.
	 */
	private void startPayment() {
		mPaymentIntent.putExtra("access_token", mAccessToken);
		mPaymentIntent.putExtra("uid", mUid);
		mActivity.startActivityForResult(mPaymentIntent, REQUEST_PAYMENT);
	}

	/**
	 * Sends ReadyToLoad, then SetFriends("uid,fuid/name,fuid/name") from the API's answer, or
	 * ErrorGetAppUsers when the request or its answer fails. The request runs on its own thread.
	 */
	private void requestFriends() {
		UnityPlayer.UnitySendMessage("session", "ReadyToLoad", "");
		// Copied before the thread starts, so a later logout or login does not change the request
		// already in flight.
		final String uid = mUid;
		final String token = mAccessToken;
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(System.getProperty("nate.api", "https://openapi.nate.com")
							+ "/friends?oauth_token=" + URLEncoder.encode(token, "UTF-8"));
					InputStream in = url.openStream();
					// The \A delimiter makes next() return the whole stream as one token, which is
					// parsed as one JSON object.
					JSONArray json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
							.getJSONArray("friends");
					in.close();
					// Example: uid 5001 with friends 5002/Hana and 5003/Dong gives
					// "5001,5002/Hana,5003/Dong".
					StringBuilder friendsBuilder = new StringBuilder(uid);
					for (int i = 0; i < json.length(); ++i) {
						JSONObject obj = json.getJSONObject(i);
						friendsBuilder.append("," + obj.getString("uid") + "/" + obj.getString("name"));
					}
					UnityPlayer.UnitySendMessage("session", "SetFriends", friendsBuilder.toString());
				} catch (IOException e) {
					UnityPlayer.UnitySendMessage("session", "ErrorGetAppUsers", e.toString());
				} catch (JSONException e) {
					UnityPlayer.UnitySendMessage("session", "ErrorGetAppUsers", e.toString());
				}
			}
		}, "NateRequest").start();
	}
}
