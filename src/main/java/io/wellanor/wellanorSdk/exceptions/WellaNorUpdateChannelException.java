package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorUpdateChannelException extends WellaNorChannelException {

    public WellaNorUpdateChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 for updates. 404 and all other codes resolve through WellaNorChannelException
     * and then the base API table.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to update the requested channel.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
