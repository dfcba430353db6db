/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw string and
 * signature next to the fields read from it. Bad JSON throws JSONException, so no object is made.
 */
package net.selroria.purchase.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its JSON, as received, and the store's signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // optString yields an empty string for a missing key, so a purchase without productId or
        // purchaseToken still builds, with an empty sku or token.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
