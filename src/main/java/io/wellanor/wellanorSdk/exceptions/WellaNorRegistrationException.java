/*
 * Exception for failed user registration. It adds registration-specific 403 text to the base API
 * messages.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorRegistrationException extends WellaNorApiException {

    public WellaNorRegistrationException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * One 403 text covers both a missing permission and a reached user limit, since the status
     * code alone cannot tell the two apart.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "Not authorized to register users or the user limit has been reached for the current application.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
