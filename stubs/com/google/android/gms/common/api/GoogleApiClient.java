/*
 * A Builder fills in a single client whose connect() posts a check of the device's Google accounts
 * to the main looper, then calls the one registered callback or failure listener.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' API client, which is not served here. connect() signs in
 * with the device's first Google account (AccountManager, type com.google) and answers on the main
 * thread; without one it fails with the system's add-account screen as the resolution.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        /**
         * This stub ignores the API and scope arguments, which the real builder records for the
         * connection.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final Context mContext;
    private ConnectionCallbacks mCallbacks;
    private OnConnectionFailedListener mFailedListener;
    private boolean mConnecting = false;
    private String mAccountName = null;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    mAccountName = accounts[0].name;
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(new ConnectionResult(new Intent(Settings.ACTION_ADD_ACCOUNT)));
                }
            }
        });
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The connected account, for Plus.AccountApi. */
    public String getAccountName() {
        return mAccountName;
    }
}
