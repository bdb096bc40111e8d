/*
 * Exception for recorder and upload failures. The integer code given to the constructor is both
 * stored as the error code and used to pick a fixed message.
 */
package io.wellanor.wellanorSdk.exceptions;

public class WellaNorRecorderException extends WellaNorException {

    /**
     * Recorder-specific codes, stored as the exception's error code. None of them equals an HTTP
     * status defined in WellaNorApiException.
     */
    public static final int FAILED_TO_INITIALIZE = 103;
    public static final int RECORDER_IS_BUSY = 203;
    public static final int UPLOADED_FAILED = 303;
    public static final int UPLOAD_CONNECTION_TIMEOUT = 601;
    public static final int UPLOAD_TIMEOUT = 602;

    /**
     * The code is kept as given even when it has no case. For example, new
     * WellaNorRecorderException(999) has code 999 and the unknown-error message.
     */
    public WellaNorRecorderException(int errorCode) {
        super(errorCode, getMessageForErrorCode(errorCode));
    }

    /**
     * The switch has no default branch, so an unmatched code drops out to the final return. Each
     * case returns a value, so no case falls through into the next.
     */
    private static String getMessageForErrorCode(int errorCode) {
        switch (errorCode) {
            case FAILED_TO_INITIALIZE:
                return "Failed to initialize the recorder.";
            case RECORDER_IS_BUSY:
                return "The recorder is currently busy.";
            case UPLOADED_FAILED:
                return "Upload failed.";
            case UPLOAD_CONNECTION_TIMEOUT:
                return "Upload request timed out.";
            case UPLOAD_TIMEOUT:
                return "Upload failed to start within set timeout period.";
        }

        return "An unknown error occurred.";
    }

}
