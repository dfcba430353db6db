/*
 * Connects a Unity game to Google sign-in through the Google Plus API and reports the result back
 * to Unity. The host activity must call init first, so that a GoogleApiClient exists with the
 * shared instance registered as both of its callbacks. Unity then calls export_ConnectGooglePlay;
 * a connected client fetches the token at once, and otherwise connecting leads to onConnected or
 * onConnectionFailed. A failure that has a resolution opens a system activity, and the host must
 * pass that activity's result to handleActivityResult. Outcomes reach the Unity object
 * GlobalScriptManager as string messages.
 */
package net.selroria.xapi.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import net.selroria.busters.AuthTokenTask;

import java.io.IOException;

public class PlatformAuth implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /* Client for accessing Google APIs */
    public static GoogleApiClient mGoogleApiClient = null;
    public static Activity mMainActivity = null;
    /**
     * The one object registered for connection callbacks; it also holds the mResolvingError flag.
     */
    public static PlatformAuth instance = new PlatformAuth();

    /**
     * Tags the resolution activity so handleActivityResult can recognise its result.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    static final String TAG = "dada.util.xapi";
    static final String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

    /**
     * Unity's code, echoed in onGooglePlayConnected so Unity can match the reply; a later call
     * overwrites it.
     */
    public static int mAuthReqestCode = 0;

    /**
     * Keeps a second resolution activity from opening while one is pending; handleActivityResult
     * clears it.
     */
    private boolean mResolvingError = false;

    public static void init(Activity mainActivity) {
        mMainActivity = mainActivity;

        /* Build a new GoogleApiClient for the Google Plus API */
        mGoogleApiClient = new GoogleApiClient.Builder(mMainActivity)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(instance)
                .addOnConnectionFailedListener(instance).build();
    }

    // when Unity ask Java
    public static void export_ConnectGooglePlay (int nReqestCode) {

        Log.d(TAG, "export_ConnectGooglePlay =  " + nReqestCode);

        mAuthReqestCode = nReqestCode;

        // Before init runs, this returns without sending Unity any message.
        if( mGoogleApiClient != null ) {
            if (mGoogleApiClient.isConnected() ) {
                Log.d(TAG, "mGoogleApiClient is Connected");
                // An already connected client will not fire onConnected again, so the token is
                // fetched here.
                checkGetAuthToken();
            }
            else {
                Log.d(TAG, "mGoogleApiClient ask Connected");
                // The answer comes later, through onConnected or onConnectionFailed.
                mGoogleApiClient.connect();
            }
        }
    }

    public static void checkGetAuthToken() {
        Log.d(TAG, "sendAuthToUnity");

        // Mail
        final String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Log.d(TAG, "email= " + email);

        // AuthToken
        String oAuthToken = "";
        // Any caught exception leaves the token empty, which is reported below as a failure.
        try {
            oAuthToken = GoogleAuthUtil.getToken(mMainActivity, email, AUTH_SCOPE);

        } catch (GooglePlayServicesAvailabilityException e1) {

        } catch (IOException | GoogleAuthException e2) {

        }

        Log.d(TAG, "oAuthToken received =  " + !oAuthToken.equals(""));

        // SEND to unity
        if (oAuthToken.equals("")) {
            notfyConnectFailed();
        }
        else{
            notfyConnectSuccess(email, oAuthToken);
        }
    }

    public static void notfyConnectSuccess(String strMail, String strAuthToken) {
        // SEND to unity
        UnityPlayer.UnitySendMessage("GlobalScriptManager", "onAuthTokenAns", strAuthToken);
        UnityPlayer.UnitySendMessage("GlobalScriptManager", "onAuthEmailAns" , strMail);
        UnityPlayer.UnitySendMessage("GlobalScriptManager", "onGooglePlayConnected", Integer.toString(mAuthReqestCode));
    }

    public static void notfyConnectFailed() {
        // UnitySendMessage needs a string argument; this one carries no information.
        UnityPlayer.UnitySendMessage("GlobalScriptManager", "onGooglePlayConnectFailed", "dummy");
    }

    public static void onStartActivity() {
    }

    public static void onStopActivity() {
    }

    /**
     * Returns true for this class's request code whatever the result code, so the caller knows the
     * result was handled here.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean bRetVal = false;
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            instance.mResolvingError = false;

            bRetVal = true;
            if (resultCode == Activity.RESULT_OK) {
                // Reconnects only if the user resolved the problem and no connection is under way;
                // a cancel leaves the client disconnected and sends Unity nothing.
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }

        return bRetVal;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected ");

        // fetch the auth token in the background
        new AuthTokenTask(mMainActivity).execute(Plus.AccountApi.getAccountName(mGoogleApiClient), AUTH_SCOPE);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Failures that arrive while a resolution is pending are ignored.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(mMainActivity, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, connecting is simply retried.
                    if( mGoogleApiClient != null )
                        mGoogleApiClient.connect();
                }
            }
            else {
                // Without a resolution, Unity is told of the failure at once.
                notfyConnectFailed();
            }
        }

    }
}
