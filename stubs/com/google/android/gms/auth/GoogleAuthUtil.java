package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' OAuth tokens, which are not served here: a fresh token for a
 * Google account that the device holds, made here and checked by no server.
 */
public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "token-" + UUID.randomUUID();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }
}
