// Stand-in for Google Play's billing service interface (a billing service, not rebuilt): the one
// call the app makes to the market, over the binder that binding to the market gives.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		public static IMarketBillingService asInterface(IBinder binder) {
			return (IMarketBillingService) binder;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
