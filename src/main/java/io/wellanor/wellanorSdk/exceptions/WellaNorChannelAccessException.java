package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelAccessException extends WellaNorChannelException {

    protected WellaNorChannelAccessException(int errorCode, String message, Response response) {
        super(errorCode, message, response);
    }

    public WellaNorChannelAccessException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * This method is static, so it hides the parent's rather than overriding it. Each constructor
     * calls its own class's version, and unmatched codes fall through to
     * WellaNorChannelException.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to view access requests for the requested channel.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
