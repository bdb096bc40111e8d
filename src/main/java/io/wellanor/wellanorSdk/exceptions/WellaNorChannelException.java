/*
 * Base for channel-call exceptions. It rewords 403 and 404 and defers all other codes to
 * WellaNorApiException, and the subclasses chain their own tables onto this one.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorChannelException extends WellaNorApiException {

    /**
     * Lets subclasses pass their own reworded message. The public constructor instead looks the
     * message up in this class's table.
     */
    protected WellaNorChannelException(int errorCode, String message, Response response) {
        super(errorCode, message, response);
    }

    public WellaNorChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 and 404 for channel calls. Other codes fall back to WellaNorApiException's
     * table, e.g. 422 still gives the validation message.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to view the requested channel.";
            case API_ERROR_NOT_FOUND:
                return "Channel not found.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
