/*
 * Exception for managing who can access a channel. It chains onto WellaNorChannelAccessException's
 * message table.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorManageChannelAccessException extends WellaNorChannelAccessException {

    /**
     * A 404 passes through WellaNorChannelAccessException into WellaNorChannelException and reads
     * "Channel not found.", while 403 gets the manage-access text.
     */
    public WellaNorManageChannelAccessException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 for managing access. 404 and other codes resolve through
     * WellaNorChannelAccessException and then WellaNorChannelException.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to manage access to the requested channel.";
            default:
                return WellaNorChannelAccessException.getErrorMessage(errorCode);
        }
    }

}
