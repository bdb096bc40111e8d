package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateChannelException extends WellaNorChannelException {

    public WellaNorCreateChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 only. 404 still reads "Channel not found." from WellaNorChannelException, and
     * other codes get the base API text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to create new channels.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
