package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateMessageException extends WellaNorMessageException {

    public WellaNorUpdateMessageException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403. 404 still reads "Message not found." from WellaNorMessageException, and
     * unlisted codes get the base text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to update the requested message.";
            default:
                return WellaNorMessageException.getErrorMessage(errorCode);
        }
    }

}
