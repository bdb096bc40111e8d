package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelSubscriptionException extends WellaNorChannelException {

    public WellaNorChannelSubscriptionException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Only 404 is reworded. 403 still gets WellaNorChannelException's channel text, and other
     * codes get the base API text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_FOUND:
                return "Channel not found or the authenticated user is not a member of the requested channel.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
