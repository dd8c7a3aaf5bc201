/*
 * Runs the app's in-app billing requests against the market's billing service and routes the
 * market's later broadcasts to ResponseHandler. Each request is an object whose runRequest sends
 * it at once when the binding is up. Otherwise it binds and queues the request until
 * onServiceConnected drains the queue. The service interface, the queue and the map of sent
 * requests are static, so every instance Android creates shares one binding and can match a
 * RESPONSE_CODE broadcast to the request that caused it. mBound belongs to each instance, so only
 * the instance that bound can unbind.
 */
package com.normevan.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.normevan.billing.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends the app's requests to the market's billing service, and takes the market's later answers
 * that BillingReceiver hands on. The activity keeps one instance (setContext); Android starts
 * others for the broadcasts and for verifyFinished's confirmation, so the binding and the sent
 * requests are shared.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Set by onServiceConnected and cleared on disconnect, on unbind or after a RemoteException;
	 * while it is null, requests wait for a binding.
	 */
	private static IMarketBillingService mService = null;
	private static final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the market's request id. An entry leaves when its RESPONSE_CODE broadcast arrives,
	 * and a request with the invalid id is never stored.
	 */
	private static final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Records whether this instance's own bindService call succeeded.
	 */
	private boolean mBound = false;

	abstract class BillingRequest {

		/** Sent at once when bound, else after binding. False when the market can't be reached. */
		public boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// Each call made while unbound calls bindService again. The request is queued only if
			// the bind was accepted.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			try {
				long requestId = run();
				// Requests answered synchronously, such as CheckBillingSupported, return the
				// invalid id, so no broadcast is matched to them.
				if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
					mSentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "billing service crashed", e);
				// Dropping the dead interface makes the next request bind again instead of calling
				// it.
				mService = null;
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Returns the market's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		protected long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			// The code is a ResponseCode ordinal; only 0, RESULT_OK, counts as supported.
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			// Only the buy page comes back in the synchronous answer; the outcome arrives later as
			// RESPONSE_CODE and PURCHASE_STATE_CHANGED broadcasts.
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "no buy page for " + mProductId);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The buy page is opened before the request id is returned and stored in
			// mSentRequests.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			// Only purchases pass their response code on to the observer; the other request types
			// keep the empty default.
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** The request type of onRestoreTransactionsResponse; the app starts no restore. */
	public class RestoreTransactions {
	}

	/** Asks for the orders of notifications, under a new nonce that the signed data carries. */
	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			// A new nonce is recorded in Security on each call, so ResponseHandler later accepts
			// only signed data carrying one of these nonces.
			request.putLong(Consts.BILLING_REQUEST_NONCE, Security.generateNonce());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public void setContext(Context context) {
		// Gives an instance made with new, not by Android, the activity's context for bindService
		// and getPackageName. This must happen before any request.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service; it is reached through startService and direct calls.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			new ConfirmNotifications(intent.getStringArrayExtra(Consts.NOTIFICATION_ID)).runRequest();
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// An IN_APP_NOTIFY broadcast carries one id, which is wrapped in the array
			// GET_PURCHASE_INFORMATION expects.
			new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) })
					.runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			ResponseHandler.purchaseResponse(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// remove makes each response code act only once. A missing id defaults to -1, which is
			// never stored, so it is ignored.
			BillingRequest request = mSentRequests.remove(
					intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(
						intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		}
		// Each broadcast starts the service again, so the system need not restart it after it is
		// killed.
		return START_NOT_STICKY;
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
		return mBound;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// The mService check stops draining once a queued request's RemoteException has cleared
		// it; the remaining requests stay queued for the next connection.
		while (mService != null && (request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * Clearing the shared interface makes requests from other instances bind again afterwards.
	 */
	public void unbind() {
		if (mBound) {
			unbindService(this);
			mBound = false;
			mService = null;
		}
	}
}
