/*
 * Turns failed API responses into exceptions that carry the HTTP status code, a readable message
 * and optional detail text read from the response's error body. The status code picks a message
 * from a fixed table. Subclasses reword that table per operation by hiding the static
 * getErrorMessage and passing their own text to the three-argument constructor. The detail text is
 * parsed once, in the constructor, and kept in mErrorDetails.
 */
package io.wellanor.wellanorSdk.exceptions;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Response;

public class WellaNorApiException extends WellaNorException {

    /**
     * These are HTTP status codes that the message table matches. 500 has no case of its own in
     * the switch, so it gets the default text, the same as any other unlisted code such as 502.
     */
    public static final int API_ERROR_AUTHENTICATION_TOKEN = 400;
    public static final int API_ERROR_INVALID_USER = 401;
    public static final int API_ERROR_NOT_AUTHORIZED = 403;
    public static final int API_ERROR_NOT_FOUND = 404;
    public static final int API_ERROR_REQUEST_ENTITY = 413;
    public static final int API_ERROR_VALIDATION = 422;
    public static final int API_ERROR_UNKOWN = 500;

    /**
     * Holds the detail text taken from the error body. It is null when the constructor got no
     * Response, or when the body was absent or could not be read or parsed.
     */
    protected String mErrorDetails;

    public WellaNorApiException(int errorCode) {
        super(errorCode, getErrorMessage(errorCode));
    }

    public WellaNorApiException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Keeps the caller's message but still parses the body for details. Every Response-taking
     * subclass constructor ends up here.
     */
    public WellaNorApiException(int errorCode, String message, Response response) {
        super(errorCode, message);

        mErrorDetails = parseResponseErrorBody(response);
    }

    public WellaNorApiException(Response response) {
        super(response.code(), getErrorMessage(response.code()));

        mErrorDetails = parseResponseErrorBody(response);
    }

    /**
     * The method is static, so subclasses hide it rather than override it. A subclass table defers
     * here for codes it does not reword, e.g. a 401 from a channel call resolves here to the
     * logged-in-user text.
     */
    protected static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case API_ERROR_AUTHENTICATION_TOKEN:
                return "Authentication token is missing or invalid. Check error details for more information.";
            case API_ERROR_INVALID_USER:
                return "A user must be logged in to perform the requested operation.";
            case API_ERROR_NOT_AUTHORIZED:
                return "The current user is not authorized to perform the requested operation.";
            case API_ERROR_NOT_FOUND:
                return "The requested resource could not be found.";
            case API_ERROR_REQUEST_ENTITY:
                return "Request entity is too large.";
            case API_ERROR_VALIDATION:
                return "Validation error. Check error details for more information.";
            default:
                return "An unknown error occurred.";
        }
    }

    private static String parseResponseErrorBody(Response response) {
        String errorDetails = null;
        ResponseBody body = response.errorBody();

        if (body != null) {
            try {
                // Reads the whole body as a string and parses it as a JSON object. Text that is
                // not JSON throws JSONException, which is caught below.
                JSONObject responseJson = new JSONObject(body.string());
                // Prefers the "error" field. For example, {"error":"bad token"} gives "bad token",
                // while {"field":"x"} has no such key and gives its whole JSON text instead.
                errorDetails = (responseJson.has("error"))
                        ? responseJson.getString("error")
                        : responseJson.toString();
            } catch (IOException | JSONException e) {
                // Do nothing, errorDetails remain null
            }
        }

        return errorDetails;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }
}
