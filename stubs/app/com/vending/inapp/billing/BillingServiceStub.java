/*
 * Stand-in for Google Play's in-app billing stub. Without a local BillingService behind the
 * binder (only a test puts one there), every answer is "not purchased": no owned items, and
 * billing unavailable (response 3) for a purchase.
 */
package com.vending.inapp.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;

public final class BillingServiceStub {
    private BillingServiceStub() {
    }

    public static BillingService asInterface(final IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface(BillingService.DESCRIPTOR);
        if (local instanceof BillingService) {
            return (BillingService) local;
        }
        return new BillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 3);
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                return answer;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
