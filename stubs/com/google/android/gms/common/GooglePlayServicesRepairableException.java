// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services is
// present but needs the user's action.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
