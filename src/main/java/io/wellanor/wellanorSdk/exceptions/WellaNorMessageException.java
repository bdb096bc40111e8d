/*
 * Base exception for message operations. Its subclasses pass their own text to the protected
 * constructor, and the public one looks up this class's table.
 */
package io.wellanor.wellanorSdk.exceptions;

import retrofit.Response;

public class WellaNorMessageException extends WellaNorApiException {

    /**
     * For subclasses that supply their own reworded message. The error body is still parsed for
     * details.
     */
    protected WellaNorMessageException(int errorCode, String message, Response response) {
        super(errorCode, message, response);
    }

    public WellaNorMessageException(Response response) {
        super(response.code(), getErrorMessage(response.code()), response);
    }

    /**
     * Rewords 403 and 404 for messages. Any other code, e.g. 413, uses the base API text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_NOT_AUTHORIZED:
                return "The authenticated user is not authorized to view messages for the associated channel.";
            case API_ERROR_NOT_FOUND:
                return "Message not found.";
            default:
                return WellaNorApiException.getErrorMessage(errorCode);
        }
    }

}
