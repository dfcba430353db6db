/*
 * Bridges Unity and the Android app through static state that init sets. The export_ methods
 * forward Unity's calls to the PurchaseBase given to init. The onNM methods and the intent
 * handlers send results to Unity's GlobalScriptManager object as text, as JSON where the data has
 * structure. init must run before any other call, since each one forwards through mMainActivity or
 * mPurchase. GCM registration runs on its own thread and sends its id to Unity when done.
 */
package net.selroria.xapi.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import net.selroria.purchase.PurchaseBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The hub between Unity and the app: Unity's calls go to the purchase module given to init, and
 * billing, push and notification events go to Unity's GlobalScriptManager. All state is static.
 */
public class Xapi {

    public static GoogleApiClient mGoogleApiClient = null;
    /**
     * Set by init and read by every forwarding method; they stay null until init runs.
     */
    public static Activity mMainActivity = null;
    public static PurchaseBase mPurchase = null;

    static final String TAG = "dada.util.xapi";

    /**
     * Keeps the activity and the purchase module, and registers with GCM off the main thread; the
     * registration id goes to Unity as onNMRegistrationId.
     */
    public static void init(Activity mainActivity, PurchaseBase purchase, final String gcmSenderId) {
        mMainActivity = mainActivity;
        mPurchase = purchase;

        // register blocks on the network, so it runs on a new thread; the instance is fetched
        // here, with the activity.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mainActivity);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The id is sent straight from the worker thread. A failure is only logged,
                    // and Unity hears nothing.
                    sendToUnity("onNMRegistrationId", gcm.register(gcmSenderId));
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed: " + e.getMessage());
                }
            }
        }).start();
    }

    static void sendToUnity(String method, String text) {
        // Every message goes to the Unity object GlobalScriptManager, naming the method, with a
        // single text argument.
        UnityPlayer.UnitySendMessage("GlobalScriptManager", method, text);
    }

    public static void onNMSkuDetails(String strSkuDetails) {
        sendToUnity("onNMSkuDetails", strSkuDetails);
    }

    public static void onNMRemainTransactions(String strPurchases) {
        sendToUnity("onNMRemainTransactions", strPurchases);
    }

    public static void onNMPurchase(String strPurchase) {
        sendToUnity("onNMPurchase", strPurchase);
    }

    public static void onNMConsumeSuccess(String strTransactionID) {
        sendToUnity("onNMConsumeSuccess", strTransactionID);
    }

    public static void onNMPurchaseError(int nPurchaseErrorCode, String strResponseCode, String strErrorMsg) {
        // Sends an object with errorCode, responseCode and errorMsg. A failed put is only printed,
        // and whatever was built is still sent.
        JSONObject error = new JSONObject();
        try {
            error.put("errorCode", nPurchaseErrorCode);
            error.put("responseCode", strResponseCode);
            error.put("errorMsg", strErrorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToUnity("onNMPurchaseError", error.toString());
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mPurchase.handleActivityResult(requestCode, resultCode, data);
    }

    /** A notification's tap carries the reqcode int extra that GcmIntentService puts on it. */
    public static void onNewIntent(Intent intent) {
        if (intent.hasExtra("reqcode")) {
            JSONObject notification = new JSONObject();
            try {
                // An extra that is present but not an int reads as 0.
                notification.put("reqcode", intent.getIntExtra("reqcode", 0));
                // Putting a null param removes the key, so the JSON then holds only reqcode.
                notification.put("param", intent.getStringExtra("param"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendToUnity("onNMNotification", notification.toString());
        }
    }

    /**
     * The launching intent may be a notification's tap; it reaches Unity once, and its reqcode is
     * then dropped so that a later start does not repeat it.
     */
    public static void onStartActivity() {
        // getIntent returns the activity's stored intent, so removing the extra here affects later
        // calls to onStartActivity.
        Intent intent = mMainActivity.getIntent();
        onNewIntent(intent);
        intent.removeExtra("reqcode");
    }

    // when Unity ask Java
    public static boolean export_initPurchase(String strSkusJsonArray) {
        return mPurchase.initPurchase(strSkusJsonArray);
    }

    public static void export_purchaseInApp(String strSKU, String developerPayload, float fPrice) {
        mPurchase.purchaseInApp(strSKU, developerPayload, fPrice);
    }

    public static void export_consumeItem(String strTransactionID) {
        mPurchase.consumeItem(strTransactionID);
    }

    public static void export_consumeAllItem() {
        mPurchase.consumeAllItem();
    }

    public static void export_checkRemainTransaction(boolean bQuerySKU) {
        mPurchase.checkRemainTransaction(bQuerySKU);
    }

    public static void export_getSkuDetail(String strSkusJsonArray) {
        // Bad JSON is only printed. The SKUs parsed before the error, possibly none, are still
        // passed on.
        List<String> lstSKU = new ArrayList<String>();
        try {
            JSONArray ja = new JSONArray(strSkusJsonArray);
            for (int i = 0; i < ja.length(); i++) {
                lstSKU.add(ja.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPurchase.getSkuDetail(lstSKU);
    }

    public static String export_getSKU_PriceString(String strSku) {
        return mPurchase.getSKU_PriceString(strSku);
    }

    public static String export_getSKU_CurrencyCode(String strSku) {
        return mPurchase.getSKU_CurrencyCode(strSku);
    }

    public static String export_getSKU_AmountMicros(String strSku) {
        return mPurchase.getSKU_AmountMicros(strSku);
    }
}
