// Stand-in for Google Play's billing service (a billing service, not rebuilt). It answers each
// request and broadcasts what the market broadcasts later to the app's package. It answers
// unpaid: a purchase request ends in RESULT_USER_CANCELED. Only a test may make it paid, by
// overriding isPaid; then a purchase holds an order under a notification id and notifies the app,
// GET_PURCHASE_INFORMATION sends the held orders as signed JSON with the request's nonce, and
// CONFIRM_NOTIFICATIONS lets them go.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Market extends IMarketBillingService.Stub {
	private static final String TAG = "Market";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ERROR = 6;

	private final Context mContext;
	private final KeyPair mKeys;
	private final LinkedHashMap<String, JSONObject> mNotifications = new LinkedHashMap<String, JSONObject>();
	private long mNextRequestId = 1;

	public Market(Context context) throws GeneralSecurityException {
		mContext = context;
		// Signs with a fresh key pair made by each Market, unlike Google Play, which signs with
		// the developer account's key, so signatures here will not verify against an app's own
		// public key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
	}

	protected boolean isPaid() {
		return false;
	}

	/**
	 * Any other method, RESTORE_TRANSACTIONS among them, just answers RESULT_OK with no broadcast
	 * in this stub, unlike Google Play, which also broadcasts a response code and the restored
	 * purchase states.
	 */
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		String[] notifyIds = request.getStringArray("NOTIFY_IDS");
		long requestId = mNextRequestId++;
		Log.i(TAG, method);
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
						new Intent("com.android.vending.billing.BUY").setPackage("com.android.vending"),
						PendingIntent.FLAG_IMMUTABLE));
				Log.i(TAG, request.getString("ITEM_ID") + (isPaid() ? " paid" : " unpaid"));
				if (!isPaid()) {
					respond(packageName, requestId, RESULT_USER_CANCELED);
					return response;
				}
				String notificationId = "notify-" + requestId;
				mNotifications.put(notificationId, new JSONObject()
						.put("notificationId", notificationId)
						.put("productId", request.getString("ITEM_ID"))
						.put("purchaseState", 0)
						.put("purchaseTime", System.currentTimeMillis())
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
				respond(packageName, requestId, RESULT_OK);
				broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", notificationId), packageName);
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String id : notifyIds) {
					if (mNotifications.containsKey(id)) {
						orders.put(mNotifications.get(id));
					}
				}
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE"))
						.put("orders", orders).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(mKeys.getPrivate());
				signer.update(signedData.getBytes("UTF-8"));
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", signedData)
						.putExtra("inapp_signature", android.util.Base64.encodeToString(signer.sign(),
								android.util.Base64.NO_WRAP)), packageName);
				respond(packageName, requestId, RESULT_OK);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				mNotifications.keySet().removeAll(Arrays.asList(notifyIds));
				Log.i(TAG, "confirmed " + Arrays.toString(notifyIds) + ", holding " + mNotifications.keySet());
				respond(packageName, requestId, RESULT_OK);
			}
		} catch (Exception e) {
			Log.e(TAG, method, e);
			response.putInt("RESPONSE_CODE", RESULT_ERROR);
		}
		return response;
	}

	private void respond(String packageName, long requestId, int responseCode) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId)
				.putExtra("response_code", responseCode), packageName);
	}

	private void broadcast(Intent intent, String packageName) {
		mContext.sendBroadcast(intent.setPackage(packageName));
	}
}
