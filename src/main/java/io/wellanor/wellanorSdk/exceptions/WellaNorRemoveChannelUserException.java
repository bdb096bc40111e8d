package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorRemoveChannelUserException extends WellaNorChannelUserException {

    public WellaNorRemoveChannelUserException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403. 404 still reads "Channel or user not found." from
     * WellaNorChannelUserException, and other codes get the base text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to remove users from the requested channel.";
            default:
                return WellaNorChannelUserException.getErrorMessage(errorCode);
        }
    }

}
