/*
 * Connects Unity game calls to the Facebook Android SDK and reports every outcome back to the
 * Unity object "session" through UnitySendMessage. Each public request is posted to the handler,
 * and there AfterLoginRequestListener either uses the restored session or runs the authorize
 * dialog before the real work. The friend-list flow chains login, a "me" lookup (SetMyName) and an
 * FQL friend query (SetFriends), while publishing posts to the user's feed. Graph and FQL calls go
 * through the shared AsyncFacebookRunner with RetryRequestListener subclasses, which re-issue a
 * failed call before reporting an error.
 */
package com.normevan.BRPlugins.FacebookPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private Activity mActivity;
	private Handler mHandler;

	private Facebook mFacebook;
	private String[] mPermission;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Blocks overlapping friend-list flows. It is set when a request is accepted and cleared on
	 * login error, on any failed step, or after the friends are sent.
	 */
	volatile boolean mRequestFriendListStarted;

	public FacebookPlugin(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;

		mFacebook = new Facebook(APP_ID);
		mPermission = new String[] { "read_stream", "publish_stream" };
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// Restoring a saved session here lets startRequest skip the authorize dialog when the
		// stored token is still valid.
		SessionStore.restore(mFacebook, mActivity);
		mRequestFriendListStarted = false;
	}

	/**
	 * The method is synchronized and checks the flag, so a call made while a flow is already
	 * running is dropped rather than queued.
	 */
	public synchronized void requestFriendList() {
		if (!mRequestFriendListStarted) {
			mRequestFriendListStarted = true;
			// The whole flow, including the authorize dialog and the error AlertDialog, runs on
			// the handler's thread instead of the caller's.
			mHandler.post(new Runnable() {
				public void run() {
					new AfterLoginRequestListener() {
						protected void onLoginError(String errorMessage) {
							new AlertDialog.Builder(mActivity)
										.setTitle("Login Failed. Please try to login later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														}).show();
							// Clearing the flag on login failure lets a later call start the flow
							// again.
							mRequestFriendListStarted = false;
						}

						protected void onAfterLogin() {
							// ReadyToLoad goes out as soon as login succeeds, before the user ID
							// or friends are known.
							UnityPlayer.UnitySendMessage("session", "ReadyToLoad", "");
							new CheckIdRequestListener().request();
						}
					}.startRequest();
				}
			});
		}
	}

	/**
	 * There is no in-flight guard, so each call runs its own login check and feed post; a null
	 * imageUrl selects the default picture.
	 */
	public void requestPublish(final String caption,
			final String description, final String message, final String imageUrl) {
		mHandler.post(new Runnable() {
			public void run() {
				new AfterLoginRequestListener() {
					protected void onLoginError(String errorMessage) {
						UnityPlayer.UnitySendMessage("session", "ErrorPublish", "Login Failed");
					}

					protected void onAfterLogin() {
						new PublishRequestListener(caption, description, message, imageUrl).request();
					}
				}.startRequest();
			}
		});
	}

	public void requestLogout() {
		// Without a valid session no logout request is made and the stored session is left as it
		// is.
		if (mFacebook.isSessionValid()) {
			mHandler.post(new Runnable() {
				public void run() {
					mAsyncRunner.logout(mActivity, new LogoutRequestListener());
				}
			});
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Turns the SDK dialog callbacks into two outcomes: onAfterLogin after the session is saved,
	 * or onLoginError with the SDK message, or "Action Canceled" when the user cancels.
	 */
	private abstract class AfterLoginRequestListener implements Facebook.DialogListener {

		public void startRequest() {
			if (mFacebook.isSessionValid()) {
				onAfterLogin();
			} else {
				mFacebook.authorize(mActivity, mPermission, -1, this);
			}
		}

		public final void onComplete(Bundle values) {
			// The session is saved before onAfterLogin so that the SessionStore.restore call in
			// the constructor can pick it up on a later start.
			SessionStore.save(mFacebook, mActivity);
			onAfterLogin();
		}

		protected abstract void onAfterLogin();

		public final void onFacebookError(FacebookError error) {
			onLoginError(error.getMessage());
		}

		public final void onError(DialogError e) {
			onLoginError(e.getMessage());
		}

		public final void onCancel() {
			onLoginError("Action Canceled");
		}

		protected abstract void onLoginError(String errorMessage);

	}

	private abstract class RetryRequestListener implements AsyncFacebookRunner.RequestListener {
		
		/**
		 * The count is kept per listener instance, so a call is tried at most four times: the
		 * first attempt and then three retries as the count goes 3, 2, 1 down to 0, after which
		 * onRequestFailed runs.
		 */
		private int mRetryCount = 3;
		
		protected abstract void request();

		public final void onComplete(String response, Object state) {
			// Util.parseJson raises FacebookError for error responses. A response that is not a
			// JSON object, such as the friend query's array, raises JSONException and is still
			// passed on as a success.
			try {
				Util.parseJson(response);
			} catch (JSONException e) {
				// do nothing
			} catch (FacebookError e) {
				callFailedAfterRetry(e.toString());
				return;
			}
			onRequestSucceed(response);
		}
		
		private void callFailedAfterRetry(String errorMessage) {
			if (mRetryCount > 0) {
				Log.w("FacebookTest", errorMessage + ", Count: " + mRetryCount);
				--mRetryCount;
				// request() re-issues the call with this same listener, so the decremented count
				// carries over to the next attempt.
				request();
			} else {
				onRequestFailed(errorMessage);
			}
		}

		public final void onIOException(IOException e, Object state) {
			callFailedAfterRetry(e.toString());
		}

		public final void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			callFailedAfterRetry(e.toString());
		}

		public final void onMalformedURLException(MalformedURLException e,
				Object state) {
			callFailedAfterRetry(e.toString());
		}

		public final void onFacebookError(FacebookError e, Object state) {
			callFailedAfterRetry(e.toString());
		}

		protected abstract void onRequestSucceed(String response);
		protected abstract void onRequestFailed(String errorMessage);
	}

	private class PublishRequestListener extends RetryRequestListener {

		private String 		mCaption;
		private String 		mDescription;
		private String 		mMessage;
		private String 		mImageUrl;
		
		static final String	mLink = "http://apps.facebook.com/buddyrush/";
		static final String	mImageSrc = "http://cfile6.uf.tistory.com/image/1856F6334CB6BDFA19A03A";
		static final String mName = "BuddyRush Android";

		public PublishRequestListener(String caption, String description,
				String message, String imageUrl) {
			super();

			mCaption = caption;
			mDescription = description;
			mMessage = message;
			// Only null falls back to the default picture; an empty string is sent unchanged.
			if(imageUrl == null){
				mImageUrl = mImageSrc;	
			}else{
				mImageUrl = imageUrl;
			}
		}

		protected void request() {
			Bundle param = new Bundle();
			param.putString("name", mName);
			param.putString("caption", mCaption);
			param.putString("description",mDescription);
			param.putString("message", mMessage);
			param.putString("picture",mImageUrl);
			param.putString("link", mLink);
			// This posts to the current user's feed, and this listener receives the result and any
			// retry.
			mAsyncRunner.request("me/feed", param, "POST", this, null);
		}

		protected void onRequestFailed(String errorMessage) {
			UnityPlayer.UnitySendMessage("session", "ErrorPublish", errorMessage);
		}

		protected void onRequestSucceed(String response) {
			UnityPlayer.UnitySendMessage("session", "didPublish", "");
		}
	}

	private class GetFriendsRequestListener extends RetryRequestListener {

		private String mUserID;

		public GetFriendsRequestListener(String userID) {
			super();
			mUserID = userID;
		}

		protected void request() {
			Bundle method = new Bundle();
			method.putString("method", "fql.query");
			// The query uses the REST "method" bundle and returns only friends who also use this
			// app, as an array of {name, uid} objects.
			method.putString("query", "SELECT name, uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");
			method.putString("format", "json");
			mAsyncRunner.request(method, this);
		}

		protected void onRequestFailed(String errorMessage) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorGetAppUsers", errorMessage);
		}

		protected void onRequestSucceed(String response) {
			try {
				JSONArray json = new JSONArray(response);
				// The result is the user's ID followed by ",uid/name" for each friend; for example
				// ID 100 with friends 7 Ann and 9 Bo gives "100,7/Ann,9/Bo", and with no friends
				// it is just "100".
				StringBuilder friendsBuilder = new StringBuilder(mUserID);

				for (int i = 0; i < json.length(); ++i) {
					JSONObject obj = json.getJSONObject(i);
					friendsBuilder.append("," + obj.getString("uid") + "/"
							+ obj.getString("name"));
				}
				UnityPlayer.UnitySendMessage("session", "SetFriends", friendsBuilder.toString());
			} catch (JSONException e) {
				onRequestFailed(e.toString());
			}
			
			// The flag is cleared on both the success and the JSON-error path, which ends the
			// friend-list flow.
			mRequestFriendListStarted = false;
		}
	}

	private class CheckIdRequestListener extends RetryRequestListener {

		protected void request() {
			mAsyncRunner.request("me", this);
		}

		protected void onRequestFailed(String errorMessage) {
			mRequestFriendListStarted = false;
			UnityPlayer.UnitySendMessage("session", "ErrorCheckId", errorMessage);
		}

		protected void onRequestSucceed(String response) {
			String userID = null;
			String userName = null;
			
			try {
				JSONObject json = Util.parseJson(response);
				// If "id" or "name" is missing, a JSONException stops the flow with ErrorCheckId
				// and the friend query is never made.
				userID = json.getString("id");
				userName = json.getString("name");
			} catch (JSONException e) {
				onRequestFailed(e.toString());
				return;
			} catch (FacebookError e) {
				// already checked in onComplete
			}

			UnityPlayer.UnitySendMessage("session", "SetMyName", userName);
			// The friend query starts only here because its result string begins with this user
			// ID.
			new GetFriendsRequestListener(userID).request();
		}
	}

	private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		public final void onComplete(String response, Object state) {
			// Clearing the stored session is posted back to the handler, not run on the runner's
			// callback thread.
			mHandler.post(new Runnable() {
						public void run() {
							onLogoutFinished();
						}
					});
		}

		protected void onLogoutFinished() {
			SessionStore.clear(mActivity);
		}

		/**
		 * Logout errors are only logged, so the stored session is not cleared when the request
		 * fails.
		 */
		public void onIOException(IOException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
	}

}
