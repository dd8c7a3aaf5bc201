// Stand-in for Facebook's SDK and login service (a sign-in service, not rebuilt). The login dialog
// logs in the account of the data folder named by the system property "facebook.data": its
// me.json. A folder without one holds no account, and the login fails.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.UUID;

public class Facebook {
	private static final long SESSION_LENGTH_MS = 60L * 60 * 1000;

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
	}

	static File dataFolder() {
		return new File(System.getProperty("facebook.data", "stubs/facebook-data"));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** A session expiring at 0 never expires. */
	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		if (!new File(dataFolder(), "me.json").isFile()) {
			listener.onFacebookError(new FacebookError("No account in " + dataFolder()));
			return;
		}
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH_MS;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH_MS / 1000));
		listener.onComplete(values);
	}

	/** The login here is a dialog, not an activity, so no result belongs to it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d("Facebook", "authorizeCallback " + requestCode + " " + resultCode);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
