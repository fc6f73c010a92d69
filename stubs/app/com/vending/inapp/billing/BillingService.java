/*
 * Stand-in for Google Play's in-app billing service interface (version 3), which can't be reached
 * here. BillingServiceStub hands out an instance that answers "not purchased".
 */
package com.vending.inapp.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
