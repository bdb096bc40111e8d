/*
 * Root exception for the SDK. It stores an integer error code next to the message.
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorException extends Exception {

    public static final int ERROR_UNKNOWN = -1;

    protected int mErrorCode;

    public WellaNorException(int errorCode, String message) {
        super(message);

        mErrorCode = errorCode;
    }

    /**
     * Wraps a non-HTTP failure and sets the code to ERROR_UNKNOWN (-1), a value no HTTP status
     * uses.
     */
    public WellaNorException(Throwable throwable) {
        super(throwable);

        mErrorCode = ERROR_UNKNOWN;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

}
