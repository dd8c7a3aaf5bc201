/*
 * Shows a payment page in a WebView built from the launching intent's extras and reports the
 * outcome back to the caller as an activity result. onCreate reads the access token and item
 * fields, turns them into a payment URL through getPayString and loads it. PayWebViewClient then
 * watches each navigation; when the page redirects to the close, cancel or exception address it
 * calls goBackWithResult or goBackWithCancel, which set the result and finish the activity.
 * mIsNormal is shared state: onCreate sets it true and the client clears it on cancel or exception
 * before the result goes out.
 */
package com.normevan.BRPlugins.Nate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normevan.BRPlugins.PackageSelector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Payment extends Activity {

	private String CLOSE_URL = "openauth.nate.com/Application/Close";
	private String EXCEPTION_URL = "openauth.nate.com/Application/Exception";
	private String CANCEL_URL = "openauth.nate.com/application/PaymentCancel";

	/**
	 * Starts true in onCreate and is sent back as the after_payment extra when the page closes
	 * normally.
	 */
	private boolean mIsNormal;
	private String mUserID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PackageSelector.instance.getNateWebviewLayoutId());
		Intent intent = getIntent();
		String acToken = intent.getStringExtra("access_token");
		mUserID = intent.getStringExtra("uid");
		
		// 결제관련 인자값들...
		String type = intent.getStringExtra("type");
		String itemId = intent.getStringExtra("itemId");
		String name = intent.getStringExtra("name");
		String dotori = intent.getStringExtra("dotori");
		String thumbnail = intent.getStringExtra("thumbnail");
		String passthrough = intent.getStringExtra("passthrough");
		String callback = intent.getStringExtra("callback");
		
		mIsNormal = true;
		
		String data = getPayString(type, itemId, name, dotori, thumbnail, passthrough, callback, acToken);
		WebView webPayment = findViewById(PackageSelector.instance.getOauthWebviewId());
		// make some webview settings
        webPayment.getSettings().setJavaScriptEnabled(true);
        webPayment.setVerticalScrollbarOverlay(true);
        webPayment.setVerticalScrollBarEnabled(true);
        webPayment.setVerticalFadingEdgeEnabled(false);
        webPayment.setHorizontalScrollbarOverlay(true);
        webPayment.setHorizontalScrollBarEnabled(true);
        webPayment.setHorizontalFadingEdgeEnabled(false);
        
		webPayment.loadUrl(data);
        webPayment.requestFocus();
		webPayment.setWebViewClient(new PayWebViewClient());
		webPayment.setWebChromeClient(new WebChromeClient());
	}
	
	private class PayWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = false;
			Uri uri = Uri.parse(url);

			// 결제완료 
			if (url != null && uri.getSchemeSpecificPart().contains(CLOSE_URL)) {
				goBackWithResult(mIsNormal);
				shouldOverride = true;
			} 
			// 결제 취소
			else if (url != null && uri.getSchemeSpecificPart().contains(CANCEL_URL)) {
				mIsNormal = false;
				goBackWithCancel();
				shouldOverride = true;
			} 
			// 결제 실패
			else if (url != null && uri.getSchemeSpecificPart().contains(EXCEPTION_URL)) {
				mIsNormal = false;
				goBackWithResult(mIsNormal);
				shouldOverride = true;
			} 
			return shouldOverride;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}
	
	/**
	 * Only type, name, thumbnail and callback pass through urlencode; token, itemId, dotori and
	 * passthrough are appended as given, so they must already be URL-safe. For example, name "A B"
	 * becomes item_name=A+B.
	 */
	public String getPayString(String type, String itemId, String name, String dotori, String thumbnail, String passthrough, String callback, String token) {
		String payString = "https://openauth.nate.com/application/payment?";
		String param = "oauth_token=";
		param += token;
		param += "&item_id=";
		param += itemId;
		param += "&item_type=";
		param += urlencode(type);
		param += "&item_name=";
		param += urlencode(name);
		param += "&item_dotori=";
		param += dotori;
		param += "&thumbnail=";
		param += urlencode(thumbnail);
		param += "&passthrough=";
		param += passthrough;
		param += "&callback_url=";
		param += urlencode(callback);
		param += "&user_agent=TSTR";
		
		return payString + param;
	}
	
	/**
	 * Form-encodes the text: spaces become "+" and other bytes outside the safe set become %XX of
	 * their UTF-8 bytes. Null is returned only if UTF-8 encoding is unavailable.
	 */
	private String urlencode(String original) {
		String encodeURL = null;
		try {
			encodeURL = URLEncoder.encode(original, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encodeURL;
	}
	
	private String createPassthrough(String uid, int productId, int price) {
		String source = uid + productId + Integer.toString(price) + "PASSTHROUGH_SALT";
		String checksum = "";
		
		for (int i = 0; i < productId % 10; i++) {
			checksum += "$";
		}
		
		checksum = checksum + source;
		
		while (checksum.length() < 100) {
			checksum = checksum + "@";
		}
		
		return MD5(checksum);
	}
	
	private String MD5(String text) {
		String encodeMD5 = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3).toUpperCase());
			}
			encodeMD5 = sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		return encodeMD5;
	}
	
	/**
	 * Both branches set RESULT_OK, so the caller tells success from failure only by the
	 * after_payment extra.
	 */
	private void goBackWithResult(boolean paymentSuc) {
		Intent intent = new Intent(this, NatePlugin.class);
		
		if (paymentSuc) {
			intent.putExtra("after_payment", paymentSuc);
			setResult(RESULT_OK, intent);
		} else {
			intent.putExtra("after_payment", paymentSuc);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * Unlike goBackWithResult, this sets RESULT_CANCELED, with after_payment false.
	 */
	private void goBackWithCancel() {
		Intent intent = new Intent(this, NatePlugin.class);
		intent.putExtra("after_payment", false);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
