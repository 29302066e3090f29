// Billing stand-in for Google Play's in-app billing client: one purchase, read from the store's JSON.
package com.pgoogle.billingin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;

    /**
     * Reads only productId and developerPayload; the real Purchase also reads orderId,
     * purchaseToken and purchaseState.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
