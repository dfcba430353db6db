/*
 * Each test starts MainActivity under Robolectric through Host's start, then checks only what
 * shows from outside: static fields of UnityPlayer, AdwordsHelper, PlatformAuth and Xapi, the
 * values Host's await and sent give back for a Unity method name, the AdWords log, and the posted
 * notifications. Pushes, taps and the notification list all go through Host.
 */
package net.selroria.busters;

import static net.selroria.busters.Host.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import net.selroria.xapi.unity.AdwordsHelper;
import net.selroria.xapi.unity.PlatformAuth;
import net.selroria.xapi.unity.Xapi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start, the conversion event, and push notifications from delivery to tap. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWiresTheGameAndSendsTheRegistrationId() throws Exception {
        // A null intent is an ordinary launch with no notification tap; get() gives the created
        // activity.
        MainActivity activity = start(null).get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, AdwordsHelper.mMainActivity);
        // Both classes must hold the very same client object, not merely an equal one.
        assertSame(PlatformAuth.mGoogleApiClient, Xapi.mGoogleApiClient);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertFalse(await("onNMRegistrationId").isEmpty());
    }

    @Test
    public void conversionEventIsReported() {
        start(null);
        AdwordsHelper.export_AdwordsEvent("987654", "level_clear");

        // The stub reporter logs every argument it gets, so this prefix proves that
        // export_AdwordsEvent passes the value 0.00; the line goes on with the repeatable flag and
        // the package name, hence startsWith rather than equals.
        assertTrue(ShadowLog.getLogsForTag("AdWords").get(0).msg.startsWith("conversion 987654 label level_clear value 0.00"));
    }

    @Test
    public void pushPostsOneNotificationThatOpensTheGame() {
        start(null);
        // The second push, with the non-numeric id abc, must post nothing: exactly one
        // notification, keyed by 10401, is expected.
        push("10401");
        push("abc");

        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification(10401);
        assertEquals("Corestones full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tap(10401);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(10401, tap.getIntExtra("reqcode", 0));
        assertEquals("stage-3", tap.getStringExtra("param"));
    }

    @Test
    public void tapReachesUnity() throws Exception {
        MainActivity activity = start(null).get();
        push("10401");
        activity.onNewIntent(tap(10401));

        JSONObject notification = new JSONObject(await("onNMNotification"));
        assertEquals(10401, notification.getInt("reqcode"));
        assertEquals("stage-3", notification.getString("param"));
    }

    @Test
    public void tapThatLaunchedTheGameReachesUnityOnce() throws Exception {
        start(null);
        push("10401");
        ActivityController<MainActivity> game = start(tap(10401));
        // Stopping, restarting and starting again must not deliver the launching tap a second
        // time.
        game.stop().restart().start();

        assertEquals(1, sent("onNMNotification").size());
    }

    @Test
    public void clearAllNotificationsLeavesNone() {
        start(null);
        push("10401");
        push("10402");
        GcmIntentService.clearAllNotifications();

        assertEquals(0, notifications().size());
    }
}
