/*
 * Exception for creating a direct channel with another user. It layers its 403 text over the
 * channel message chain.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateDirectChannelException extends WellaNorChannelException {

    /**
     * The unqualified getErrorMessage call binds to this class's static method, because a static
     * call resolves by the class whose code contains it.
     */
    public WellaNorCreateDirectChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Only 403 is reworded, naming the target user. 404 and other codes come from
     * WellaNorChannelException's chain.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to message the requested user.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
