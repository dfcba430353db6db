/*
 * Drives billing end to end through Xapi's static exports, with a BillingStore bound in place of
 * Google Play. What Unity would receive is read from Host's log capture. startWithSetup binds the
 * store, starts MainActivity and waits for the SKU details that end setup. Each test then buys,
 * queries or consumes, and checks both the messages to Unity and what the store still owns. A
 * store left unpaid refuses buys; paidStore accepts them.
 */
package net.selroria.busters;

import static net.selroria.busters.Host.*;
import static org.junit.Assert.*;

import android.util.Base64;

import com.android.vending.billing.BillingStore;

import net.selroria.purchase.PurchaseErrorCode;
import net.selroria.xapi.unity.Xapi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Billing through Xapi's exports: setup with product details, prices, buying and consuming. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The third SKU is unknown to the store, so setup expects details for only the first two.
     */
    static final String SKUS = "[\"gem_100\",\"remove_ads\",\"no_such_item\"]";

    /** The store set to paid: only a test does this. */
    final BillingStore paidStore = new BillingStore(app()) {
        {
            // An initializer block of an anonymous subclass sets paid as the store is built.
            paid = true;
        }
    };

    static MainActivity startWithSetup(BillingStore store) throws Exception {
        // The store is bound first, so the billing bind can find it.
        bind(store);
        MainActivity activity = start(null).get();
        assertTrue(Xapi.export_initPurchase(SKUS));
        // The SKU details message marks the end of setup.
        assertNotNull(await("onNMSkuDetails"));
        return activity;
    }

    static List<String> owned(BillingStore store) {
        // Reads the store directly, with API 3 and the app's package, for the purchase JSON it
        // still holds.
        return store.getPurchases(3, "net.selroria.busters", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void setupSendsTheStoresDetailsAndPrices() throws Exception {
        startWithSetup(new BillingStore(app()));

        JSONArray details = new JSONArray(await("onNMSkuDetails"));
        assertEquals(2, details.length());
        JSONObject gems = details.getJSONObject(0);
        assertEquals("gem_100", gems.getString("sku"));
        assertEquals("$0.99", gems.getString("price"));
        assertEquals("USD", gems.getString("currency"));
        // Micros are the price times 1,000,000, so $0.99 gives 990000.
        assertEquals("990000", gems.getString("amount"));
        assertEquals("remove_ads", details.getJSONObject(1).getString("sku"));
        assertEquals("$1.99", Xapi.export_getSKU_PriceString("remove_ads"));
        assertEquals("USD", Xapi.export_getSKU_CurrencyCode("remove_ads"));
        assertEquals("1990000", Xapi.export_getSKU_AmountMicros("remove_ads"));
        // An SKU without details gives an empty string, not null.
        assertEquals("", Xapi.export_getSKU_PriceString("no_such_item"));
        // A second initPurchase on a module that is already set up returns false.
        assertFalse(Xapi.export_initPurchase(SKUS));
    }

    @Test
    public void setupWithoutAStoreFails() throws Exception {
        // No store is bound, so setup fails and reports ERROR_PURCHASE_INITIALIZE_FAIL.
        start(null);
        Xapi.export_initPurchase(SKUS);

        JSONObject error = new JSONObject(await("onNMPurchaseError"));
        assertEquals(PurchaseErrorCode.ERROR_PURCHASE_INITIALIZE_FAIL, error.getInt("errorCode"));
        assertEquals("", Xapi.export_getSKU_PriceString("gem_100"));
        // Runs with no store only to show that the call does not throw.
        Xapi.export_getSkuDetail(SKUS);
    }

    @Test
    public void unpaidBuyFails() throws Exception {
        BillingStore store = new BillingStore(app());
        startWithSetup(store);
        Xapi.export_purchaseInApp("gem_100", "order-1", 0.99f);

        JSONObject error = new JSONObject(await("onNMPurchaseError"));
        assertEquals(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, error.getInt("errorCode"));
        assertTrue(owned(store).isEmpty());
    }

    @Test
    public void buyWhileTheStoreIsQueriedFails() throws Exception {
        startWithSetup(new BillingStore(app()));
        // The query holds IabHelper's async mark, so the buy cannot start, and the test expects a
        // purchase error.
        Xapi.export_checkRemainTransaction(true);
        Xapi.export_purchaseInApp("gem_100", "order-2", 0.99f);

        JSONObject error = new JSONObject(await("onNMPurchaseError"));
        assertEquals(PurchaseErrorCode.ERROR_PURCHASE_PURCHASE_FAIL, error.getInt("errorCode"));
    }

    @Test
    public void paidBuyReachesUnityAndIsConsumed() throws Exception {
        buy(startWithSetup(paidStore), "gem_100", "order-7");

        JSONObject purchase = new JSONObject(await("onNMPurchase"));
        assertEquals("gem_100", purchase.getString("itemId"));
        assertEquals("order-7", purchase.getString("transactionId"));
        assertEquals("pstore", purchase.getString("marketTID"));
        // receiptData is the Base64 of the purchase JSON that the store recorded.
        assertEquals(owned(paidStore).get(0), new String(Base64.decode(purchase.getString("receiptData"), Base64.DEFAULT)));

        // The transaction id is the developer payload given to the buy.
        Xapi.export_consumeItem("order-7");
        assertEquals("order-7", await("onNMConsumeSuccess"));
        assertTrue(owned(paidStore).isEmpty());
    }

    @Test
    public void unconsumedPurchaseComesBackAtTheNextStartAndConsumeAllRemovesIt() throws Exception {
        buy(startWithSetup(paidStore), "gem_100", "order-8");
        assertNotNull(await("onNMPurchase"));

        // Starting again with the same store reports the unconsumed purchase through
        // onNMRemainTransactions.
        startWithSetup(paidStore);
        JSONObject remaining = new JSONObject(await("onNMRemainTransactions")).getJSONArray("purchases").getJSONObject(0);
        assertEquals("order-8", remaining.getString("transactionId"));
        Xapi.export_consumeAllItem();
        // waitFor needs a non-null value, so the check yields true once the store owns nothing,
        // and null until then.
        assertNotNull(waitFor(() -> owned(paidStore).isEmpty() ? true : null));
    }
}
