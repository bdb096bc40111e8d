/*
 * Exception for player failures. It maps an integer code to a fixed message and stores the code
 * unchanged.
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorPlayerException extends WellaNorException {

    public WellaNorPlayerException(int errorCode) {
        super(errorCode, getMessageForErrorCode(errorCode));
    }

    /**
     * Any code other than the one listed gets the generic text, and that code is still kept as the
     * error code.
     */
    private static String getMessageForErrorCode(int errorCode) {
        switch (errorCode) {
            // Player initialization failure
            case 102:
                return "Error initializing player.";
            default:
                return "An unknown error occurred.";
        }
    }

}
