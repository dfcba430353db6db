/*
 * Drives Google Play in-app billing through the bound IInAppBillingService. startSetup binds to
 * the store and sets mService when the connection arrives, and every later call uses that field.
 * Queries and consumes go through startAsync, which sets mAsyncOperation, runs an AsyncOperation
 * on a new thread and posts its report to the main thread, clearing the field first. The purchase
 * flow sets the same field in launchPurchaseFlow and clears it in handleActivityResult, so a query
 * started while the buy screen is open throws. Store answers become IabResult objects, with
 * negative codes for failures the helper detects itself.
 */
package net.selroria.purchase.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing (API v3) over the store's bound IInAppBillingService. Queries and
 * consumes run on a worker thread and report on the main thread. One async operation runs at a
 * time, the purchase flow included until its activity result; another throws IllegalStateException.
 */
public class IabHelper {
    static final String TAG = "IabHelper";

    /**
     * Store response codes used here. The negative ones never come from the store; this class sets
     * them for failures it finds itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Set by failure() for a RemoteException, and for any other exception that is not a
     * JSONException.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Set for a JSONException, or for a purchase result with no data, missing strings or
     * unparsable JSON.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Set when the buy screen returns RESULT_CANCELED.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Set for any activity result other than RESULT_OK or RESULT_CANCELED.
     */
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnQuerySkuDetailsFinishedListener { void onQuerySkuDetailFinished(IabResult result, Inventory inventory); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context mContext;
    /** The app's public key from the Play Console, kept as given. */
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so reports reach listeners on the main thread whichever thread ran
     * the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because the connection callbacks write it on the main thread and worker threads
     * read it.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running async operation, or null when idle. It changes only through the
     * synchronized flagStartAsync and flagEndAsync.
     */
    private String mAsyncOperation = null;
    /**
     * Together with mPurchaseListener, identifies the open purchase flow. A non-null listener
     * means an activity result is still awaited.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Uses the application context, so binding and unbinding go through the same context and
        // the helper does not keep the caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to Google Play's billing service; reports once it connects and supports billing v3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Shared by both failure paths: a binder that yields no interface, and a bind call that
        // finds no service.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                try {
                    // The store's answer becomes the result code unchanged, so 0 means setup
                    // succeeded and any other value reaches the listener as a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(failure(e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After the store disconnects, later calls find mService null.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // bindService returns false when nothing matches the intent. In that case the listener
        // hears at once; otherwise it hears only from onServiceConnected.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(unavailable);
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            // Unbinds only if startSetup ran. Clearing mPurchaseListener makes a late
            // handleActivityResult return false.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** Starts the store's buy intent for result; a refused request goes to the listener at once. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Marks the operation before the store is asked, so a query or a second buy started while
        // the buy screen is open throws IllegalStateException.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy gets no activity result, so the mark is cleared here before the
            // listener hears.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the screen starts, because handleActivityResult matches on
            // both.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The mark stays set until handleActivityResult takes the result.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // After a send or remote failure no result will arrive, so the mark and the stored
            // listener are both dropped.
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(failure(e), null);
        }
    }

    /** Returns false for a request code that is not the pending purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with a different code, or one that arrives after the flow has already been
        // answered, is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // State is cleared before the listener runs, so the listener may start another operation
        // from its callback.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // The checks run in order. No data gives -1002, RESULT_CANCELED gives -1005 and any other
        // non-OK result gives -1006. Only RESULT_OK with data reads RESPONSE_CODE from the extras,
        // where a missing code counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE
                : resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED
                : resultCode != Activity.RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE
                : getResponseCode(data.getExtras());
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A purchase is built only when both strings are present and the JSON parses.
            // Otherwise an OK response becomes -1002.
            try {
                if (purchaseData != null && signature != null) {
                    purchase = new Purchase(purchaseData, signature);
                }
            } catch (JSONException e) {
                logDebug("Bad purchase data: " + purchaseData);
            }
            if (purchase == null) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        // The message says Success only when a purchase was built, and the listener gets a null
        // purchase on every failure.
        listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Purchase failed."), purchase);
        return true;
    }

    /** The owned in-app purchases, and the details of skus when querySkuDetails is set. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Owned purchases are read first. SKU details go into the same inventory only if that step
        // succeeded and querySkuDetails is set, so the report carries the first failure.
        startAsync("refresh inventory", new AsyncOperation() {
            void work() {
                result = queryPurchases(inventory);
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(inventory, skus);
                }
            }

            void report() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void querySkuDetailAsync(final List<String> skus, final OnQuerySkuDetailsFinishedListener listener) {
        startAsync("query sku details", new AsyncOperation() {
            void work() {
                result = querySkuDetails(inventory, skus);
            }

            void report() {
                listener.onQuerySkuDetailFinished(result, inventory);
            }
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // The single form wraps the purchase in a one-element list and reports that list's only
        // result.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * Exactly one of the two listeners is non-null; the public overload chooses which.
     */
    private void consumeAsync(List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                              final OnConsumeMultiFinishedListener multiListener) {
        // A copy, since the caller's list may change before the report.
        final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
        // Holds one result per purchase, in list order. A failed consume does not stop the rest.
        startAsync("consume", new AsyncOperation() {
            final List<IabResult> results = new ArrayList<IabResult>();

            void work() {
                for (Purchase purchase : toConsume) {
                    results.add(consume(purchase));
                }
            }

            void report() {
                if (singleListener != null) {
                    // The single-listener path always holds exactly one purchase, so index 0 is
                    // that purchase and its result.
                    singleListener.onConsumeFinished(toConsume.get(0), results.get(0));
                } else {
                    multiListener.onConsumeMultiFinished(toConsume, results);
                }
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The purchase is consumed by its token; the sku only names it in the message.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
        } catch (RemoteException e) {
            return failure(e);
        }
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            // A null continuation token asks for owned in-app items from the start of the list.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            List<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The purchase data list and the signature list are paired by index.
            for (int i = 0; i < purchaseData.size(); i++) {
                // One malformed purchase fails the whole query with -1002, though purchases added
                // before it stay in the inventory.
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException | JSONException e) {
            return failure(e);
        }
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) {
        // Null or empty skus succeed without asking the store and leave the inventory's details
        // empty.
        if (skus == null || skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because Bundle.putStringArrayList takes only that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try {
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying SKU details.");
            }
            // Each entry becomes a SkuDetails, and a JSON error in any entry fails the query with
            // -1002.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details query successful.");
        } catch (RemoteException | JSONException e) {
            return failure(e);
        }
    }

    private static IabResult failure(Exception e) {
        // A JSONException maps to -1002 and every other exception to -1001. The exception's text
        // becomes the message.
        return new IabResult(e instanceof JSONException ? IABHELPER_BAD_RESPONSE : IABHELPER_REMOTE_EXCEPTION, e.toString());
    }

    /** A missing response code means OK, as the store sends it. */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle also counts as OK. Any Number, such as an Integer or a Long, is read as an
        // int.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /** Work on a worker thread, then its report on the main thread once the operation has ended. */
    private abstract class AsyncOperation implements Runnable {
        /**
         * Each operation fills a fresh Inventory, so no two reports share one.
         */
        final Inventory inventory = new Inventory();
        /**
         * work sets it on the worker thread, and report reads it on the main thread after work has
         * returned.
         */
        IabResult result;

        abstract void work();

        abstract void report();

        public void run() {
            work();
            // The mark is cleared on the main thread just before report, so a listener can start
            // the next operation from its callback.
            mMainHandler.post(new Runnable() {
                public void run() {
                    flagEndAsync();
                    report();
                }
            });
        }
    }

    private void startAsync(String operation, AsyncOperation op) {
        // The mark is set on the calling thread before the worker starts, so a second call throws
        // at once instead of racing.
        flagStartAsync(operation);
        new Thread(op).start();
    }

    /**
     * Synchronized so the check and the set form one step between the caller's thread and the main
     * thread that clears the mark.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        // Messages reach logcat only after enableDebugLogging(true).
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
