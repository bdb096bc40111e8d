/*
 * Exception for creating messages in a channel. It rewords 403 and reuses the channel message
 * chain for everything else.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorCreateMessageException extends WellaNorChannelException {

    /**
     * For example, a 404 response gives "Channel not found." and a 403 gives the message-creation
     * text. The body is parsed for details in both cases.
     */
    public WellaNorCreateMessageException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Only 403 is reworded for message creation. Every other code, including 404, resolves through
     * WellaNorChannelException.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to create messages in the requested channel.";
            default:
                return WellaNorChannelException.getErrorMessage(errorCode);
        }
    }

}
