// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services (here
// the device feature a stand-in needs) is missing and cannot be repaired.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
