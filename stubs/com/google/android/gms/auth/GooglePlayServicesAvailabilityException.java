package com.google.android.gms.auth;

/** Stand-in for Google Play services' "services unavailable" auth failure, which is not served here. */
public class GooglePlayServicesAvailabilityException extends GoogleAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
