// Billing stand-in for Google Play's in-app billing client. It answers unpaid: nothing is owned unless a paid
// answer comes back to the purchase screen that launchPurchaseFlow started (only test code hands one back).
package com.pgoogle.billingin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_UNKNOWN_PURCHASE = -1006;
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The store's owned purchases, one list for the process.
    static final List<Purchase> sOwned = new ArrayList<>();

    boolean mDebugLog = false;
    boolean mDisposed = false;
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Context and key are dropped, unlike Google's IabHelper, which keeps the key to verify each
     * purchase's signature, so any signature passes here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mDisposed) return;
        logDebug("Setup successful.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Answers at once on the caller's thread from the process-wide list, where the real helper
     * queries the billing service on a background thread and posts the result back.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (mDisposed) return;
        checkNotAsync("queryInventory");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(sOwned));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (mDisposed) return;
        checkNotAsync("launchPurchaseFlow");
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Starts a plain intent rather than the store's buy intent through
        // startIntentSenderForResult, as the real helper does, so tests can answer it with
        // receiveResult.
        act.startActivityForResult(new Intent("com.pgoogle.billingin.PURCHASE")
                .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                sOwned.add(purchase);
                logDebug("Purchase successful: " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed, result code " + resultCode), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (mDisposed) return;
        checkNotAsync("consume");
        if (sOwned.remove(purchase)) {
            logDebug("Successfully consumed sku: " + purchase.getSku());
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_UNKNOWN_PURCHASE, "Item not owned: " + purchase.getSku()));
        }
    }

    public void disposeWhenFinished() {
        logDebug("Disposing.");
        mDisposed = true;
        mPurchaseListener = null;
    }

    void checkNotAsync(String operation) throws IabAsyncInProgressException {
        if (mPurchaseListener != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because a purchase flow is in progress.");
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
