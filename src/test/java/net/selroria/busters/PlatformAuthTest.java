/*
 * Sign-in is driven through the AccountManager shadow: with an account of type com.google the
 * GoogleApiClient and GoogleAuthUtil stubs succeed, and without one connect fails with an
 * add-account resolution that the activity starts for result. Tests answer that resolution by
 * calling onActivityResult themselves and read replies back with Host's await and sent.
 */
package net.selroria.busters;

import static net.selroria.busters.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.provider.Settings;

import net.selroria.xapi.unity.PlatformAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAccountManager;

/** Google sign-in through PlatformAuth.export_ConnectGooglePlay. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAuthTest {
    static final Account PLAYER = new Account("player@example.com", "com.google");

    /**
     * Adding or removing accounts here changes what both Google stubs find on their next lookup.
     */
    final ShadowAccountManager accounts = shadowOf(AccountManager.get(app()));

    /** Connects with no account on the device, and gives the resolution that was started. */
    static ShadowActivity.IntentForResult connectWithoutAccount(MainActivity activity) throws Exception {
        PlatformAuth.export_ConnectGooglePlay(3);
        // The client stub answers from a runnable posted to the main looper, so that runnable must
        // run before the started resolution can be read.
        settle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void withoutAccountTheResolutionRunsAndThenTheTokenComes() throws Exception {
        MainActivity activity = start(null).get();
        ShadowActivity.IntentForResult resolution = connectWithoutAccount(activity);
        // 1001 is the request code the resolution is started with; onActivityResult below must be
        // called with the same code.
        assertEquals(1001, resolution.requestCode);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());
        assertTrue(sent("onPlatformAuthToken").isEmpty());

        accounts.addAccount(PLAYER);
        // With the account now present and RESULT_OK, the connection is retried and this time
        // yields a token.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        String token = await("onPlatformAuthToken");
        assertNotNull(token);
        assertNotEquals("error getting token", token);
    }

    @Test
    public void cancelledResolutionSendsNothing() throws Exception {
        MainActivity activity = start(null).get();
        connectWithoutAccount(activity);
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        settle();

        assertFalse(PlatformAuth.mGoogleApiClient.isConnecting());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(sent("onPlatformAuthToken").isEmpty());
        assertTrue(sent("onGooglePlayConnectFailed").isEmpty());
    }

    void connectWithAccount() throws Exception {
        accounts.addAccount(PLAYER);
        start(null);
        PlatformAuth.export_ConnectGooglePlay(3);
        assertNotNull(await("onPlatformAuthToken"));
    }

    @Test
    public void connectedAnswersWithTokenEmailAndRequestCode() throws Exception {
        connectWithAccount();
        PlatformAuth.export_ConnectGooglePlay(5);

        assertFalse(sent("onAuthTokenAns").get(0).isEmpty());
        assertEquals(PLAYER.name, sent("onAuthEmailAns").get(0));
        assertEquals("5", sent("onGooglePlayConnected").get(0));
    }

    @Test
    public void tokenThatCantBeHadSendsConnectFailed() throws Exception {
        connectWithAccount();
        // The client stays connected, since the stub keeps its account name, but GoogleAuthUtil no
        // longer finds the account and throws, which must become onGooglePlayConnectFailed.
        accounts.removeAllAccounts();
        PlatformAuth.export_ConnectGooglePlay(5);

        assertEquals(1, sent("onGooglePlayConnectFailed").size());
        assertTrue(sent("onAuthTokenAns").isEmpty());
    }
}
