/*
 * Exception for deleting a channel. It adds a delete-specific 403 message on top of
 * WellaNorChannelException.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorDeleteChannelException extends WellaNorChannelException {

    public WellaNorDeleteChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords only 403. A 404 yields "Channel not found." and other codes fall through to the base
     * API table.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to delete the requested channel.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
