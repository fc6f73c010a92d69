/*
 * A Binder that acts as the billing service in tests. It registers itself under the interface
 * descriptor so that a local bind returns this object directly, reports unlock_preferences as
 * owned, and answers every buy request with the same code.
 */
package com.elnolia.uploader;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.vending.inapp.billing.BillingService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A test's own billing answer: the unlock is owned.
 */
public class Purchased extends Binder implements BillingService {
    public Purchased() {
        // attachInterface makes queryLocalInterface return this object, so the app calls its
        // methods directly instead of through a proxy.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        // Every buy request gets code 7 and no buy intent.
        answer.putInt("RESPONSE_CODE", 7);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        // Code 0 with one item and no continuation token, so the list of owned items ends after
        // one page.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("unlock_preferences")));
        return answer;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
