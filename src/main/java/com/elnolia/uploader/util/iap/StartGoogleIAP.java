/*
 * Activity that runs the Google Play purchase of "unlock_preferences". onCreate binds to the Play
 * billing service; on connect it asks for a buy intent and launches it for a result. If the
 * service refuses, the returned bundle goes straight into onActivityResult instead. That method
 * sets the unlock flag for accepted outcomes, records the code, shows a message, and finishes with
 * the same result code. Binding or launch errors show a dialog whose OK button finishes the
 * activity.
 */
package com.elnolia.uploader.util.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.vending.inapp.billing.BillingService;
import com.vending.inapp.billing.BillingServiceStub;
import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.util.Logger;

public class StartGoogleIAP extends Activity implements
		DialogInterface.OnClickListener, ServiceConnection {

	protected final String logTag = getClass().getName();

	private BillingService billingService;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.isLoggable(2)) {
			Logger.logVerbose(
					logTag,
					"onActivityResult: " + requestCode + " " + resultCode
							+ " " + data.getExtras().getInt("RESPONSE_CODE"));
		}
		// The purchase screen's reply and the direct refusal path both carry "RESPONSE_CODE".
		int resResponseCode = data.getExtras().getInt("RESPONSE_CODE");
		// Unlocks on RESULT_OK, or on code 0 or 7, whose messages below report a purchase and an
		// already owned item. For example, the direct path passes resultCode 0, which is not
		// RESULT_OK, but code 7 still sets the flag.
		if (resultCode == RESULT_OK || resResponseCode == 0
				|| resResponseCode == 7) {
			AppPreferences.getPreferences(getApplicationContext()).edit()
					.putBoolean(getString(R.string.pref_license), true)
					.commit();
		}
		String message = null;
		Logger.sendEvent(this, "iap_google_response", String.valueOf(resResponseCode));
		// Codes 4, 5 and 8 are recorded without a message; unlisted codes are neither recorded nor
		// shown.
		switch (resResponseCode) {
		case 0:
			Logger.trackException("unlock_preferences", "Google", "purchase");
			message = "Thank you! Options are now unlocked!";
			break;
		case 2:
		case 3:
		case 6:
			Logger.trackException("unlock_preferences", "Google", "Error service: " + resResponseCode);
			message = "There is a problem with billing service. Try again later.";
			break;
		case 4:
		case 5:
		case 8:
			Logger.trackException("unlock_preferences", "Google", "Error service: " + resResponseCode);
			break;
		case 7:
			Logger.trackException("unlock_preferences", "Google", "Owned");
			message = "You have already bought this item. Options are unlocked again.";
			break;
		}
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
					.show();
		}
		// The caller receives the incoming result code unchanged.
		setResult(resultCode);
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// OK on any error dialog ends the activity.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logVerbose(logTag, "Starting IAP");
		Logger.logClass(getClass());
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, only the dialog appears, and the activity stays open until OK is
		// pressed.
		if (!bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
			new AlertDialog.Builder(this)
					.setTitle("In-App Purchase")
					.setMessage(
							"The service was not started. Do you have Google Play Services installed?")
					.setPositiveButton(android.R.string.ok, this).create()
					.show();
		}
	}

	@Override
	protected void onPause() {
		// Unbinding here ends the connection once the purchase screen covers this activity;
		// onActivityResult does not need billingService.
		unbindService(this);
		super.onPause();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = BillingServiceStub.asInterface(service);
		// Records a "detail" event before asking for the buy intent.
		Logger.trackException("unlock_preferences", "Google", "detail");
		Bundle intentBundle;
		try {
			// Uses API version 3, item type "inapp" and no developer payload.
			intentBundle = billingService.getBuyIntent(3, getPackageName(),
					"unlock_preferences", "inapp", null);
		} catch (RemoteException e) {
			Logger.logError(logTag, "Error getting intent", e);
			new AlertDialog.Builder(this).setTitle("Error In-App Purchase")
					.setMessage(e.getLocalizedMessage())
					.setPositiveButton(android.R.string.ok, this).create()
					.show();
			// Returns early, leaving the activity open behind the error dialog.
			return;
		}
		int responseCode = intentBundle.getInt("RESPONSE_CODE");
		Logger.logVerbose(logTag, "Response from IAP: " + responseCode);
		if (responseCode == 0) {
			PendingIntent pendingIntent = (PendingIntent) intentBundle
					.getParcelable("BUY_INTENT");
			try {
				// Launches with request code 0 and no flags; the outcome returns through
				// onActivityResult.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 0,
						new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
			} catch (IntentSender.SendIntentException e) {
				Logger.logError(logTag, "Error starting intent", e);
				new AlertDialog.Builder(this)
						.setTitle("Error In-App Purchase")
						.setMessage(e.getLocalizedMessage())
						.setPositiveButton(android.R.string.ok, this).create()
						.show();
			}
		} else {
			// A nonzero code is wrapped in an Intent so onActivityResult handles it the same way,
			// with result code 0.
			Intent intent = new Intent();
			intent.putExtras(intentBundle);
			onActivityResult(0, 0, intent);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Drops the reference so a disconnected service is not used.
		billingService = null;
	}
}
