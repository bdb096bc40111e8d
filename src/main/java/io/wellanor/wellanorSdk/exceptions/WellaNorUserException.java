/*
 * Exception for looking up a user. It rewords 403 and 404 and defers all other codes to
 * WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUserException extends WellaNorApiException {

    public WellaNorUserException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * For example, a 404 reads "User not found." and a 500 falls to the base default, "An unknown
     * error occurred."
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to view the requested user.";
            case API_ERROR_NOT_FOUND:
                return "User not found.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
