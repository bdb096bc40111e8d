/*
 * Exception for joining a channel. It sits under WellaNorChannelAccessException and rewords 404 to
 * cover users who were never invited.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorJoinChannelException extends WellaNorChannelAccessException {

    /**
     * For example, 403 gives the access-request text from WellaNorChannelAccessException, 404
     * gives the not-invited text, and 422 gives the base validation text.
     */
    public WellaNorJoinChannelException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 404. 403 resolves to WellaNorChannelAccessException's access-request text, and
     * other codes continue down the channel chain.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_FOUND:
                return "Channel not found or user is not invited to the requested channel.";
            default:
                return WellaNorChannelAccessException.getErrorMessage(errorCode);
        }
    }

}
