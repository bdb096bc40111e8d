/*
 * Exception for updating a user. It adds an update-specific 403 message on top of
 * WellaNorApiException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateUserException extends WellaNorApiException {

    /**
     * Parses the error body like the other Response constructors. For example, a 422 yields the
     * validation text, with details taken from the body.
     */
    public WellaNorUpdateUserException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 only. This class extends WellaNorApiException directly, so 404 gets the
     * generic not-found text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to update the requested user.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
