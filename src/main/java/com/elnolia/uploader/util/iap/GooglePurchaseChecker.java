/*
 * Checks in the background whether the Google Play in-app item "unlock_preferences" is already
 * owned. The constructor binds to the Play billing service with this object as the connection. On
 * connect, a new thread runs run, which queries owned in-app items and hands the outcome to
 * saveResult, which also unbinds. If binding fails, a locked result is stored at once with no
 * toast.
 */
package com.elnolia.uploader.util.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.vending.inapp.billing.BillingService;
import com.vending.inapp.billing.BillingServiceStub;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;

public class GooglePurchaseChecker extends BillingHandler implements Runnable {
	
	private BillingService billingService;

	public GooglePurchaseChecker(Context context, SharedPreferences preferences) {
		super(context, preferences);
		Logger.logVerbose(logTag, "Starting check IAP");
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means no connection will come, so the locked flag is stored immediately
		// with code 0.
		if (! context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
			saveResult(false, 0, true, null, null);
		}
	}
	
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = BillingServiceStub.asInterface(service);
		// getPurchases is a blocking remote call, so it runs off the main thread; for the same
		// reason saveResult never shows a toast here.
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		unbind();
		billingService = null;
	}
	
	@Override
	public void run() {
		boolean status = false;
		int responseCode = 0;
		try {
			// Uses API version 3 with a null continuation token, so only the first page of owned
			// items is read.
			Bundle ownedBundle = billingService.getPurchases(3,
					context.getPackageName(), "inapp", null);
			responseCode = ownedBundle.getInt("RESPONSE_CODE");
			Logger.logVerbose(logTag, "Response: " + responseCode);
			// The item list is read only for code 0; any other code is passed to saveResult
			// unchanged.
			if (responseCode == 0) {
				ArrayList<String> skuList = ownedBundle
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				Logger.logVerbose(logTag, "Response list size: " + skuList.size());
				for (String sku : skuList) {
					Logger.logVerbose(logTag, "Response: " + sku);
					if ("unlock_preferences".equals(sku)) {
						status = true;
					}
				}
			}
		} catch (RemoteException e) {
			Logger.logError(logTag, "Error retrieving IAP", e);
		} finally {
			// Runs even after a RemoteException, storing a locked flag with the code read so far
			// and releasing the binding.
			saveResult(status, responseCode, true, null, null);
		}
	}

}
