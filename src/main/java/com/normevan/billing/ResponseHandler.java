package com.normevan.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.normevan.billing.BillingService.RequestPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the market's answers to the registered PurchaseObserver. While none is registered they
 * are dropped.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	private static PurchaseObserver sPurchaseObserver = null;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static synchronized void responseCodeReceived(RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * Signed data whose nonce this app did not make, or that is not JSON, is dropped. Else the
	 * observer gets the signed data and signature, then each order in it.
	 */
	static synchronized void purchaseResponse(String signedData, String signature) {
		if (sPurchaseObserver == null) {
			return;
		}
		try {
			JSONObject data = new JSONObject(signedData);
			if (!Security.isNonceKnown(data.getLong("nonce"))) {
				Log.w(TAG, "unknown nonce");
				return;
			}
			sPurchaseObserver.onVerifyPurchase(signedData, signature);
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				sPurchaseObserver.onPurchaseStateChange(
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), 1, order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad signed data", e);
		}
	}
}
