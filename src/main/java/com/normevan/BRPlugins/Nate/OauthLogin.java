package com.normevan.BRPlugins.Nate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevan.BRPlugins.PackageSelector;

/**
 * Shows Nate's OAuth login page in a WebView. When the page moves to the callback address, its
 * access_token and uid go back to the caller as extras with RESULT_OK; leaving the page, or a
 * callback without a token, gives RESULT_CANCELED.
 */
public class OauthLogin extends Activity {

	private String LOGIN_URL = "https://openauth.nate.com/oauth/authorize?response_type=token&client_id=YOUR_NATE_CONSUMER_KEY";
	/** Tested with contains() against the scheme-specific part, as Payment's markers are. */
	private String CALLBACK_URL = "openauth.nate.com/Application/LoginSuccess";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PackageSelector.instance.getNateWebviewLayoutId());

		WebView webOauthLogin = findViewById(PackageSelector.instance.getOauthWebviewId());
		webOauthLogin.getSettings().setJavaScriptEnabled(true);
		webOauthLogin.setVerticalScrollbarOverlay(true);
		webOauthLogin.setVerticalScrollBarEnabled(true);
		webOauthLogin.setHorizontalScrollbarOverlay(true);
		webOauthLogin.setHorizontalScrollBarEnabled(true);

		webOauthLogin.loadUrl(LOGIN_URL);
		webOauthLogin.requestFocus();
		webOauthLogin.setWebViewClient(new LoginWebViewClient());
		webOauthLogin.setWebChromeClient(new WebChromeClient());
	}

	private class LoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (url == null || !uri.getSchemeSpecificPart().contains(CALLBACK_URL)) {
				return false;
			}
			String accessToken = uri.getQueryParameter("access_token");
			Intent intent = new Intent();
			intent.putExtra("access_token", accessToken);
			intent.putExtra("uid", uri.getQueryParameter("uid"));
			setResult(accessToken != null ? RESULT_OK : RESULT_CANCELED, intent);
			finish();
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}
}
