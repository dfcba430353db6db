package com.google.android.gms.auth;

/** Stand-in for Google Play services' auth failure, which is not served here. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
