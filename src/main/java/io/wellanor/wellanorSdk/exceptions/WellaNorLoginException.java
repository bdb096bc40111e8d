/*
 * Exception for failed logins. It passes the response straight to WellaNorApiException with a
 * login-specific message.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorLoginException extends WellaNorApiException {

    public WellaNorLoginException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Here 401 means bad credentials rather than no logged-in user. All other codes use the base
     * table.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_INVALID_USER:
                return "Login failed. Invalid username and password combination.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
