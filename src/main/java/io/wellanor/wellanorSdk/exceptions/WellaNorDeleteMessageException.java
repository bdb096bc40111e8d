package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorDeleteMessageException extends WellaNorMessageException {

    public WellaNorDeleteMessageException(Response response) {
        super(response.code(), getCreateChannelErrorMessage(response.code()), response);
    }

    /**
     * Private, with a name of its own rather than getErrorMessage. 403 is reworded, and 404 still
     * reads "Message not found." via WellaNorMessageException.
     */
    private static String getCreateChannelErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to delete the requested message.";
            default:
                return WellaNorMessageException.getErrorMessage(errorCode);
        }
    }

}
