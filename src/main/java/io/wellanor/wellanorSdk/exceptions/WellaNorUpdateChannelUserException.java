package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateChannelUserException extends WellaNorChannelUserException {

    public WellaNorUpdateChannelUserException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403. 404 still reads "Channel or user not found." via
     * WellaNorChannelUserException, and other codes get the base text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to update users in the requested channel.";
            default:
                return WellaNorChannelUserException.getErrorMessage(errorCode);
        }
    }

}
