/*
 * Exception for operations on a user within a channel. It rewords only the 404 text and otherwise
 * reuses the base API table, and its subclasses build on it.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelUserException extends WellaNorApiException {

    /**
     * For subclasses that pass their own text. The response body is still parsed for details by
     * WellaNorApiException.
     */
    protected WellaNorChannelUserException(int errorCode, String message, Response response) {
        super(errorCode, message, response);
    }

    public WellaNorChannelUserException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Only 404 is reworded. This class extends WellaNorApiException directly, so 403 gets the
     * generic authorization text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_FOUND:
                return "Channel or user not found.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
