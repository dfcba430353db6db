package net.selroria.busters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import net.selroria.xapi.unity.Xapi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The hosts' part that Robolectric leaves to the tests: store, GCM, and Unity's ears. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the store, as a device with Google Play has it. */
    static void bind(BillingStore store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The texts Unity received for a method, in order. */
    static List<String> sent(String method) {
        List<String> texts = new ArrayList<>();
        String prefix = "GlobalScriptManager." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                texts.add(item.msg.substring(prefix.length()));
            }
        }
        return texts;
    }

    /** Runs the main thread until value gives non-null, for at most five seconds. */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
        }
        return result;
    }

    /** The last text Unity received for a method, once there is one. */
    static String await(String method) throws InterruptedException {
        return waitFor(() -> {
            List<String> texts = sent(method);
            return texts.isEmpty() ? null : texts.get(texts.size() - 1);
        });
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Buys through Xapi, shows the store's screen and hands its answer back, as Android would. */
    static void buy(MainActivity activity, String sku, String payload) {
        Xapi.export_purchaseInApp(sku, payload, 0.99f);
        shadowOf(activity).getLastIntentSenderRequest().send();
        activity.onActivityResult(10001, MainActivity.RESULT_OK, shadowOf(app()).getNextStartedActivity());
    }

    /** Delivers a GCM message and runs the service that it starts. */
    static void push(String reqcode) {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("net.selroria.busters")
                .putExtra("title", "Corestones full").putExtra("content", "Come back and play")
                .putExtra("reqcode", reqcode).putExtra("param", "stage-3"));
        shadowOf(Looper.getMainLooper()).idle();
        ComponentName service = new ComponentName(app(), GcmIntentService.class);
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!service.equals(started.getComponent()));
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** The intent that a tap on notification id opens. */
    static Intent tap(int id) {
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }
}
