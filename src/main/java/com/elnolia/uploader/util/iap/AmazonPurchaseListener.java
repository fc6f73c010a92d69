/*
 * Connects the Amazon in-app purchasing service to the app's unlock flag. The constructor
 * registers this object as the listener. startPurchase then asks to buy "unlock_preferences", and
 * checkPurchases asks for the purchase history; the service answers each request through the
 * callbacks. A purchase answer is mapped to an unlock flag and a user message, which are stored
 * through the inherited saveResult before Main is notified. A history answer sets the flag when a
 * receipt carries the same item, marks that receipt fulfilled, and asks for further pages while
 * the item has not been found.
 */
package com.elnolia.uploader.util.iap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.elnolia.uploader.layout.Main;
import com.elnolia.uploader.util.Logger;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

public class AmazonPurchaseListener extends BillingHandler 
implements PurchasingListener{
	
	/**
	 * Holds the runtime class name, the same value as the inherited logTag.
	 */
	protected final String logTag2 = getClass().getName();
	
    /**
     * Only used to log the latest purchase request; responses are not matched against it.
     */
    private RequestId requestId;

    /**
     * The same object is handed to super as the context; it is kept with type Main so
     * onActivityResult can be called on it.
     */
    private final Main mainActivity;

	public AmazonPurchaseListener(SharedPreferences preferences, Main mainActivity) {
		super(mainActivity, preferences);
		this.mainActivity = mainActivity;
        // Callbacks reach this instance only after registration, so both request methods rely on
        // the constructor having run.
        PurchasingService.registerListener(context.getApplicationContext(), this);
	}
	
    public void startPurchase() {
    	Logger.logVerbose(logTag2, "Starting IAP");
		Logger.logClass(getClass());
        // The call returns at once with a request id, and the outcome arrives later in
        // onPurchaseResponse.
        this.requestId = PurchasingService.purchase("unlock_preferences");
        Logger.logDebug(logTag2, "requestId=" + requestId);
    }
    
    public void checkPurchases() {
    	Logger.logVerbose(logTag2, "Starting check IAP");
        // Passing true asks for the history from the start rather than since the last call.
        PurchasingService.getPurchaseUpdates(true);
    }
    
    /**
     * Product data is never requested, so nothing is done here.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final PurchaseResponse.RequestStatus purchaseRequestStatus = purchaseResponse.getRequestStatus();
        // Builds the debug string only when level 3 logging is enabled.
        if (Logger.isLoggable(3)) {
	        Logger.logDebug(logTag2, "onPurchaseResponse: requestId (" + purchaseResponse.getRequestId()
	                + ") userId (" + purchaseResponse.getUserData().getUserId()
	                + ") purchaseRequestStatus (" + purchaseRequestStatus + ")");
        }
        // Reports the raw status as an event before any handling.
        Logger.sendEvent(context, "iap_amazon_response", purchaseRequestStatus.toString());
        // Stays false for failure statuses, so those store a locked flag.
        boolean status = false;
        String message = null;
        switch (purchaseRequestStatus) {
        case SUCCESSFUL:
			Logger.trackException(purchaseResponse.getReceipt().getSku(), "Amazon", "purchase");
            message = "Thank you! Options are now unlocked!";
            Logger.logVerbose(logTag2, "onPurchaseResponse: receipt json:" + purchaseResponse.getReceipt().toJSON());
            status = true;
            break;
        case FAILED:
			Logger.trackException(purchaseResponse.getReceipt().getSku(), "Amazon", "Error service: " + purchaseRequestStatus);
            message = "There is a problem with billing service or user has cancelled.";
            break;
        // An already owned item counts as unlocked, just like a new purchase.
        case ALREADY_PURCHASED:
			Logger.trackException(purchaseResponse.getReceipt().getSku(), "Amazon", "Owned");
            message = "You have already bought this item. Options are unlocked again.";
            status = true;
            break;
        case INVALID_SKU:
        case NOT_SUPPORTED:
			Logger.trackException(purchaseResponse.getReceipt().getSku(), "Amazon", "Error service: " + purchaseRequestStatus);
            message = "There is a problem with billing service. Try again later.";
            break;
        }
        // Each listed status sets a message, so saveResult shows it as a toast when this runs on
        // the main thread.
        super.saveResult(status, 0, true, null, message);
        // Main is notified with request code 7 and RESULT_OK whatever the outcome, so it can react
        // to the flag just stored.
        mainActivity.onActivityResult(7, Activity.RESULT_OK, new Intent());
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    	// Stays 0 on success; together with the null message this means saveResult shows no toast.
    	int responseCode = 0;
    	Logger.logDebug(logTag2, "onPurchaseUpdatesResponse: requestId=" + purchaseUpdatesResponse.getRequestId() + 
    			", response=" + purchaseUpdatesResponse.getRequestStatus());
        boolean status = false;
        
        switch (purchaseUpdatesResponse.getRequestStatus()) {
        case SUCCESSFUL:
            for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
            	Logger.logVerbose(logTag2, "sku: " + receipt.getSku());
                // Only the unlock item counts; receipts for other SKUs are skipped.
                if ("unlock_preferences".equals(receipt.getSku())) {
                	status = true;
                	
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                }
            }
            
            // A further page is requested without reset only when the item was not found. Its
            // answer comes back to this method and calls saveResult again, overwriting the false
            // flag stored for this page.
            if (!status && purchaseUpdatesResponse.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
            break;
        default:
        	// For a non-success status the enum ordinal becomes the code, and a nonzero code makes
        	// saveResult show the in-app error string with that number.
        	responseCode = purchaseUpdatesResponse.getRequestStatus().ordinal();
        }
        super.saveResult(status, responseCode, true, null, null);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    /**
     * No service is bound on the Amazon path, so the ServiceConnection callbacks required by
     * BillingHandler do nothing.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	
    }
}
