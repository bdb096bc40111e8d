/*
 * API exception that carries a WellaNorVerificationErrorDetails object rather than a parsed
 * response body.
 */
package io.wellanor.wellanorSdk.exceptions;

import io.wellanor.wellanorSdk.WellaNorVerificationErrorDetails;

public class WellaNorVerificationException extends WellaNorApiException {

    private WellaNorVerificationErrorDetails mDetails;

    /**
     * Uses the two-argument super constructor, so getErrorDetails returns null and the details are
     * available only from getDebugDetails.
     */
    public WellaNorVerificationException(int errorCode, String message, WellaNorVerificationErrorDetails details) {
        super(errorCode, message);

        mDetails = details;
    }

    public WellaNorVerificationErrorDetails getDebugDetails() {
        return mDetails;
    }

}
