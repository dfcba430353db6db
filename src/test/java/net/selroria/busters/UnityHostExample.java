package net.selroria.busters;

import static net.selroria.busters.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.android.vending.billing.BillingStore;

import net.selroria.xapi.unity.AdwordsHelper;
import net.selroria.xapi.unity.PlatformAuth;
import net.selroria.xapi.unity.Xapi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -q test -Dtest=UnityHostExample): Robolectric starts MainActivity, and this plays
 * Unity's part, calling each export once with sample values, then prints what the game's scripts
 * receive. The device holds a Google account and the unpaid stand-in store; a GCM message is
 * delivered and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        bind(new BillingStore(app()));
        shadowOf(AccountManager.get(app())).addAccount(new Account("player@example.com", "com.google"));
        MainActivity activity = start(null).get();
        await("onNMRegistrationId");

        Xapi.export_initPurchase("[\"gem_100\",\"gem_550\",\"remove_ads\"]");
        await("onNMSkuDetails");
        System.out.println("Unity reads gem_100: " + Xapi.export_getSKU_PriceString("gem_100") + " "
                + Xapi.export_getSKU_CurrencyCode("gem_100") + " " + Xapi.export_getSKU_AmountMicros("gem_100"));
        Xapi.export_purchaseInApp("gem_550", "order-1", 4.99f);
        Xapi.export_consumeItem("order-1");
        Xapi.export_consumeAllItem();
        Xapi.export_checkRemainTransaction(true);
        settle();
        Xapi.export_getSkuDetail("[\"remove_ads\"]");
        settle();

        PlatformAuth.export_ConnectGooglePlay(1);
        await("onPlatformAuthToken");
        PlatformAuth.export_ConnectGooglePlay(2);
        AdwordsHelper.export_AdwordsEvent("987654", "first_purchase");

        push("10401");
        activity.onNewIntent(tap(10401));
        GcmIntentService.clearAllNotifications();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Unity") || item.tag.equals("AdWords")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
