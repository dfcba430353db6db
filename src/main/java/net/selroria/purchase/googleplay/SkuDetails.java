package net.selroria.purchase.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the store's JSON. The price in micros stays a String, as the game
 * receives it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final String mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmountMicros = o.optString("price_amount_micros");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getPriceAmountMicros() { return mPriceAmountMicros; }
}
