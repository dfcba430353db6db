/*
 * Adapts Google Play in-app billing, through IabHelper, to the PurchaseBase interface.
 * initPurchase must run first: it creates the helper, starts asynchronous setup and stores the SKU
 * list, and on success the onListenPurchaseInitOK hook fires. Queries, purchases and consumes all
 * finish in the listener fields near the end of the class. These refill mListConsumeCheck and
 * mListSkuDetails and report results to the onListen hooks as JSON strings, or report failures
 * through onError codes. consumeItem and consumeAllItem act only on mListConsumeCheck, so they
 * need an earlier inventory query or purchase to have filled it.
 */
package net.selroria.busters;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.selroria.purchase.PurchaseBase;
import net.selroria.purchase.PurchaseErrorCode;
import net.selroria.purchase.googleplay.Base64;
import net.selroria.purchase.googleplay.IabHelper;
import net.selroria.purchase.googleplay.IabResult;
import net.selroria.purchase.googleplay.Inventory;
import net.selroria.purchase.googleplay.Purchase;
import net.selroria.purchase.googleplay.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseModule extends PurchaseBase {
	
	static final String TAG = "dada.util.xapi";
	
	/**
	 * Null before initPurchase, after a failed setup and after destroy; most entry points return
	 * early while it is null.
	 */
	private IabHelper 					mHelper = null;
	/**
	 * Copies of purchases owned but not yet consumed; each inventory query rebuilds it and each
	 * successful purchase replaces it.
	 */
	List<Purchase>						mListConsumeCheck = new ArrayList<Purchase>();
	/**
	 * The last non-empty SKU detail list from an inventory query; the price lookups at the end of
	 * the class search it.
	 */
	List<SkuDetails>					mListSkuDetails = new ArrayList<SkuDetails>();

	// QueryInventory 함수 호출시 inapp SKU리스트 정보를 가져오므로 상품정보를 조회하기 위해서는
	// 관리하고자 하는 InApp SKU리스트 정보를 보관하고 있어야 함.
	// 이곳에는 SKU정보를 저장하도록 함.
	List<String> mSkuList = new ArrayList<String>();
	
	@Override
	public Boolean initPurchase(String strSkusJsonArray) {
		// A second call while a helper exists returns false and changes nothing; after destroy or
		// a failed setup mHelper is null again, so initPurchase can run anew.
		if(mHelper != null) { return false; }
		
		mHelper = new IabHelper(mPurchaseActivity, mEncodedPublicKey);
		
		mHelper.enableDebugLogging(mDebugMode);
		
		// startSetup returns before setup is done; the listener reports the outcome later.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				
				if (!result.isSuccess()) {
					Log.d(TAG, "PURCHASE_PURCHASE_INIT_ERROR.");
					// Clearing the helper on failure turns later calls into no-ops and allows
					// initPurchase to be retried.
					mHelper = null;
					onError(PurchaseErrorCode.ERROR_PURCHASE_INITIALIZE_FAIL, Integer.toString(result.getResponse()), result.getMessage());
				} else {
					Log.d(TAG, "Billing Setup successful..");
					onListenPurchaseInitOK();
				}
			}			
		});

		// Sku 리스트 정보를 세팅한다.
		if(!strSkusJsonArray.equals("")) {
			// An empty string keeps the previous SKU list; any other string replaces it.
			mSkuList.clear();
			try {
				// For input such as ["gem_10","gem_50"] the list becomes those two ids; a parse
				// error is only printed, leaving the list empty or filled up to the bad element.
				JSONArray ja = new JSONArray(strSkusJsonArray);
				for(int i=0; i<ja.length(); i++) {
					mSkuList.add(ja.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d(TAG, "initPurchase complete");
		
		return true;
	}
	
	// InAPP Order mangement process in GooglePlay...
	// Sku상품정보만큼 InAPP Purchase Flow를 실행하는 부분으로 콜백을 수신함
	
	@Override
	public void purchaseInApp(String strSKU, String developerPayload, float fPrice) {
		if(mHelper == null) { return; }
		
		// IllegalStateException means another async operation is running; it is reported as a failed purchase.
		try {
			// 10001: purchase flow request code
			mHelper.launchPurchaseFlow(mPurchaseActivity, strSKU, 10001, mPurchaseFinishedListener, developerPayload); 
		} catch(IllegalStateException e) {
			// PurchaseFlow was not in a special state: 
			//  an async operation (like queryInventory) was already in progress with a listener not yet called.
			onError(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, "", e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// dispose of purchase helper
		if (mHelper != null) {
			mHelper.dispose();
		    mHelper = null;		
		}		
	}
	
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(mHelper == null) { return false; }
        // Returns true when the helper recognises the request code as its own purchase flow,
        // telling the caller the result was consumed.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void checkRemainTransaction(boolean bQuerySKU) {
		if(mHelper == null) { return; }
		try {
			// If SKU details are requested but mSkuList is empty, the query falls back to
			// purchases only, so no SKU details are reported.
			if(bQuerySKU && mSkuList.size() > 0) {
				mHelper.queryInventoryAsync(true, mSkuList, mQueryFinishedListener);		
			} else {
				mHelper.queryInventoryAsync(false, null, mQueryFinishedListener);		
			}
		} catch(IllegalStateException e) {
			onError(PurchaseErrorCode.ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL, "", e.getMessage());
		}		
	}
	
	@Override
	public void consumeAllItem() {
		// With nothing to consume this does nothing and fires no callback.
		if(mListConsumeCheck.size() > 0) {
			Log.d(TAG, "starting consumeAsync..");
			try {
				mHelper.consumeAsync(mListConsumeCheck, mConsumeMultiFinishedListener);
			} catch(IllegalStateException e) {
				onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, "", e.getMessage());
			}			
		}
	}
	
	@Override
	public void consumeItem(String strTransactionID) {
		// Purchases are matched by developer payload, which convertToJSON hands out as
		// "transactionId"; every entry with that payload gets a consume request.
		for(int i=0; i<mListConsumeCheck.size(); i++)
		{
			Purchase pd = mListConsumeCheck.get(i);
			String strPayload = pd.getDeveloperPayload();
			if(strPayload.equals(strTransactionID) == true) {
				try	{
					mHelper.consumeAsync(pd, mConsumeFinishedListener);
				} catch(IllegalStateException e) {
					onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, "", e.getMessage());
				}
			}
		}
	}
	
	// 아래는 Store별로 불리는 값이 다르게 설정되어야 함.
	// "gstore" or "pstore"로 설정됨
	@Override
	public String getStoreID() {
		// Sent as "marketTID" in every purchase JSON built by convertToJSON.
		return "pstore";
	}
	
	
	@Override
	public void getSkuDetail(List<String> lstSKU) {
		if(mHelper == null) { return; }
		if(lstSKU.size() > 0) {
			Log.d(TAG, "starting querySkuDetailAsync..");
			try {
				// The listener for this query only reports failures, so details fetched here never
				// reach mListSkuDetails or the price lookups.
				mHelper.querySkuDetailAsync(lstSKU, mQuerySkuFinishedListener);
			} catch(IllegalStateException e) {
				onError(PurchaseErrorCode.ERROR_PURCHASE_QUERY_SKU_FAIL, "", e.getMessage());
			}			
		}		
	}
	
	
	// ---------------- Google IAB Functions' Event Listner ---------------------------------------------
	
	IabHelper.QueryInventoryFinishedListener 	mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			if (result.isFailure()) {
				onError(PurchaseErrorCode.ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL, Integer.toString(result.getResponse()), result.getMessage());
			} else {

				// consume 확인 시 사용할 내용을 저장해야함.				
				try	{
					// The list is rebuilt from scratch by re-parsing each purchase's original JSON
					// and signature; a parse error stops the loop and leaves the list partial.
					mListConsumeCheck.clear();
					List<Purchase> allPurchases = inventory.getAllPurchases();
					for(Purchase p : allPurchases)
					{
						mListConsumeCheck.add(new Purchase(p.getOriginalJson(), p.getSignature()));
					}										
				} catch (JSONException e) {
					e.printStackTrace();
				}		
									
				// 결과를 저장하도록 한다.
				List<Purchase> Purchases =  inventory.getAllPurchases();				
				int nSizeRemainPurchases = Purchases.size();
				// Owned purchases are reported only when at least one exists, as
				// {"purchases":[...]} with one convertToJSON object per purchase.
				if(nSizeRemainPurchases > 0)
				{
					JSONArray arrPurchase = new JSONArray();

					for (int i = 0; i < nSizeRemainPurchases; i++) {
						Purchase purchaseItem = Purchases.get(i);
						arrPurchase.put(convertToJSON(purchaseItem));
					}

					JSONObject purchaseinfo = new JSONObject();
					try	{
						purchaseinfo.put("purchases", arrPurchase);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onListenRemainTransaction(purchaseinfo.toString());
				}

				// SKU정보를 조회한 경우에는
				// 결과를 저장하도록 한다.
				List<SkuDetails> lstSkuDetails = inventory.getAllSkuDetails();
				// mListSkuDetails is replaced only when details arrived, so a purchases-only query
				// keeps the earlier prices.
				if(lstSkuDetails != null && lstSkuDetails.size() > 0)
				{
					mListSkuDetails = lstSkuDetails;
					JSONArray arrSku = new JSONArray();

					for (int i = 0; i < lstSkuDetails.size(); i++) {
						SkuDetails skuDetail = lstSkuDetails.get(i);
						arrSku.put(convertToJSON(skuDetail));
					}

					onListenSkuDetails(arrSku.toString());
				}
			}			
		}
	};

	IabHelper.OnQuerySkuDetailsFinishedListener	mQuerySkuFinishedListener = new IabHelper.OnQuerySkuDetailsFinishedListener() {
		public void onQuerySkuDetailFinished(IabResult result, Inventory inventory) {
			// A successful result triggers no callback.
			if(result.isSuccess() == false) {
				onError(PurchaseErrorCode.ERROR_PURCHASE_QUERY_SKU_FAIL, Integer.toString(result.getResponse()), result.getMessage());
			}
		}
    };

	IabHelper.OnConsumeMultiFinishedListener	mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        	Log.d(TAG, "multi Consumption finished. Purchase: " + purchases + ", result: " + results);
    		Boolean bSuccessAll = true;
    		    		
    		// Each failed result raises its own onError; the list is cleared and
    		// onListenConsumeAllFinished fires only if every result succeeded, so after a partial
    		// failure the consumed entries also stay in the list.
    		for(int i=0; i<results.size(); i++){
    			IabResult iResult = results.get(i);
    			if(iResult.isSuccess()) {
    			} else {
    				bSuccessAll = false;
    				onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(iResult.getResponse()), iResult.getMessage());
    			}
    		}				
    		
    		if(bSuccessAll) {
    			mListConsumeCheck.clear();
    			onListenConsumeAllFinished();
    		}
        }	    	
    };
	
	IabHelper.OnConsumeFinishedListener 		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
    		
			if (result.isSuccess()) {
				// TODO 순차적으로 처리할때만 사용가능한 로직... 싱글스레드가 았는경우에 사용가능함.
				for(int i=0; i<mListConsumeCheck.size(); i++) {
					String strPayload = mListConsumeCheck.get(i).getDeveloperPayload();
					if(strPayload.equals(purchase.getDeveloperPayload())) {
						mListConsumeCheck.remove(i);	// 해당 오브젝트의 payload가 같은 경우 리스트에서 삭제함.
						break;
					}
				}
				
				onListenConsumeFinished(purchase.getDeveloperPayload());
			} else {
				onError(PurchaseErrorCode.ERROR_PURCHASE_CONSUME_FAIL, Integer.toString(result.getResponse()), result.getMessage());
			}
        }
    };

	IabHelper.OnIabPurchaseFinishedListener 	mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
        	if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				onError(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, Integer.toString(result.getResponse()), result.getMessage());
			} else {
				
				
				// consume 확인 시 사용할 내용을 저장해야함.				
				try	{
					// A successful purchase replaces the whole consume list with this one
					// purchase, dropping entries from earlier inventory queries.
					mListConsumeCheck.clear();
					mListConsumeCheck.add(new Purchase(info.getOriginalJson(), info.getSignature()));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				
				JSONObject purchaseinfo = convertToJSON(info);
				
				onListenPurchaseFinished(purchaseinfo.toString());
			}
        }
    };
        
	
    
    // Purchase 정보에서 요청한 정보를 JSON Object로 추출함.
    protected JSONObject convertToJSON(Purchase p)
    {
		String strOriginalJson = p.getOriginalJson();
		// receiptData is the purchase's original JSON, encoded to bytes with the platform default
		// charset and then to Base64.
		String strPurchaseDataEncoded = Base64.encode(strOriginalJson.getBytes());
		    	
		JSONObject purchaseinfo = new JSONObject();
		try {
			// transactionId is the developer payload passed to purchaseInApp, which consumeItem
			// later matches on.
			purchaseinfo.put("transactionId", p.getDeveloperPayload());
			purchaseinfo.put("signature", p.getSignature());
			purchaseinfo.put("receiptData", strPurchaseDataEncoded);
			purchaseinfo.put("marketTID", getStoreID());
			purchaseinfo.put("itemId", p.getSku());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    		
    	return purchaseinfo;
    }
    

    // SkuDetails 정보에서 요청한 정보를 JSON Object로 추출함.
    protected JSONObject convertToJSON(SkuDetails p)
    {
    	JSONObject purchaseinfo = new JSONObject();
		try {
			purchaseinfo.put("sku", p.getSku());
			purchaseinfo.put("price", p.getPrice());		
			purchaseinfo.put("currency", p.getPriceCurrencyCode());	
			// amount is the price in micro-units, one million per currency unit, so a price of
			// 1.99 gives 1990000.
			purchaseinfo.put("amount", p.getPriceAmountMicros());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    		
    	return purchaseinfo;
    }
    
    
    
    // 상품정보 리스트에서 Sku단위로 Price정보를 가져옴
	@Override
	public String getSKU_PriceString(String strSku) {
		// An unknown SKU, or any SKU before details arrived, gives "".
		for(int i=0; i<mListSkuDetails.size(); i++) {
			// TextUtils.equals tolerates nulls, and the first matching SKU wins.
			if(TextUtils.equals(mListSkuDetails.get(i).getSku(), strSku)) {
				return mListSkuDetails.get(i).getPrice();
			}
		}
		
		return "";
	}
	
	@Override
	public String getSKU_CurrencyCode(String strSku) {
		for(int i=0; i<mListSkuDetails.size(); i++) {
			if(TextUtils.equals(mListSkuDetails.get(i).getSku(), strSku)) {
				return mListSkuDetails.get(i).getPriceCurrencyCode();
			}
		}
		
		return "";
	}
	
	@Override
	public String getSKU_AmountMicros(String strSku) {
		for(int i=0; i<mListSkuDetails.size(); i++) {
			if(TextUtils.equals(mListSkuDetails.get(i).getSku(), strSku)) {
				return mListSkuDetails.get(i).getPriceAmountMicros();
			}
		}
		
		return "";
	}    

}
