/*
 * Defines a store-neutral in-app purchase interface whose methods do nothing or return fixed
 * defaults, so a store-specific subclass overrides the parts it supports. init stores the
 * activity, the debug flag and the encoded public key in protected fields for subclasses to use.
 * The protected onListen and onError hooks are where results flow back out.
 */
package net.selroria.purchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class PurchaseBase {
    protected Activity mPurchaseActivity = null;
    protected Boolean mDebugMode = false;
    protected String mEncodedPublicKey = "";

    public void init( Activity purchaseActivity,
                      String base64EncodedPublicKey,
                      boolean bDebug)
    {
        mPurchaseActivity = purchaseActivity;
        mDebugMode = bDebug;

        mEncodedPublicKey = base64EncodedPublicKey;
    }
    /**
     * Empty callback hooks that subclasses override or call to report initialisation, pending
     * transactions, SKU details, purchase and consume completion, and errors.
     */
    protected void onListenPurchaseInitOK(){}
    protected void onListenRemainTransaction(String strPurchases){}
    protected void onListenSkuDetails(String strSkuDetails){}
    protected void onListenPurchaseFinished(String strPurchase){}
    protected void onListenConsumeAllFinished(){}
    protected void onListenConsumeFinished(String strTransactionID){}
    protected void onError(int nPurchaseErrorCode, String strResposeCode, String strErrorMsg){}


    public String getStoreID(){return "n/a";}

    /**
     * The default returns false, meaning no store was initialised.
     */
    public Boolean initPurchase(String strSkusJsonArray){return false;}
    public void purchaseInApp(String strSKU, String developerPayload, float fPrice){}
    public void consumeAllItem() {}
    public void consumeItem(String strTransactionID) {}
    /**
     * Returning false tells the caller that the activity result was not consumed here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {return false;}
    public void checkRemainTransaction(boolean bQuerySKU){}
    public void getSkuDetail(List<String> lstSKU){}
    public void destroy(){}
    public void checkReceipt(String strPaymentSeq){}
    public void onListenPaymentSeq(String strTransactionID, String strPaymentSeq){}
    public String getSKU_PriceString(String strSku){return "";}
    public String getSKU_CurrencyCode(String strSku){return "";}
    public String getSKU_AmountMicros(String strSku){return "";}
}
