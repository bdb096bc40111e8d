/*
 * Wraps a parsed server reply as a typed body plus a list of errors. parseResponse fills both
 * parts. The errors come from the reply's "errors" array. The body comes from the object under
 * data.<request>, where request is the mutation field name each response class passes in.
 * toException then turns the first error into an exception. Success is judged only by the errors
 * list, so a successful response can still carry a null body.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.wellanor.wellanorSdk.exceptions.WellaNorApiException;
import io.wellanor.wellanorSdk.exceptions.WellaNorVerificationException;

import java.util.ArrayList;
import java.util.List;

final class ApiResponse<T extends BaseResponse> {
  public T body;
  public List<ApiError> errors;

  /**
   * Starts empty, so a reply with no "errors" key counts as successful.
   */
  ApiResponse() {
    this.errors = new ArrayList<>();
  }

  final boolean isSuccessful() {
    return this.errors.isEmpty();
  }

  /**
   * Returns null when there are no errors. Otherwise only the first error is used: its code is
   * mapped through a fixed table to a message, and the status is 500 in every case. A null code
   * falls through to the default message, and the details prefer the server's message over its
   * reason.
   */
  final WellaNorApiException toException() {
    WellaNorApiException exception = null;

    if (!this.errors.isEmpty()) {
      ApiError error = this.errors.get(0);
      String message;

      switch (error.code != null ? error.code : "") {
        case "PHONE_NUMBER_VERIFICATION_DISABLED":
          message = "The application in use has not enabled phone number verification.";
          break;
        case "INVALID_KEY_TYPE":
          message = "The authenticated application key does not have the correct permissions.";
          break;
        case "AUTHENTICATION_ERROR":
          message = "There was an issue authenticating the user.";
          break;
        default:
          message = "An unknown error has occurred.";
          break;
      }

      exception = new WellaNorVerificationException(500, message,
          new WellaNorVerificationErrorDetails(
              error.code, error.message != null ? error.message : error.reason));
    }

    return exception;
  }

  static <T extends BaseResponse> ApiResponse<T> parseResponse(String request,
                                                               JsonObject responseJson,
                                                               TypeToken<T> dataType) {
    Gson gson = new GsonBuilder().create();
    ApiResponse<T> apiResponse = new ApiResponse<>();

    // Any parsing failure, such as "data" not being an object, is swallowed, leaving whatever was
    // filled in before it.
    try {
      if (responseJson.has("errors")) {
        TypeToken<ArrayList<ApiError>> errorsType = new TypeToken<ArrayList<ApiError>>() { };
        JsonElement errors = responseJson.get("errors");
        ArrayList<ApiError> errorList = gson.fromJson(errors, errorsType.getType());
        // If "errors" is JSON null, Gson returns null and the empty list is kept.
        if (errorList != null) {
          apiResponse.errors = errorList;
        }
      }

      if (responseJson.has("data")) {
        JsonObject data = responseJson.getAsJsonObject("data");
        // The body sits under the mutation's own name, e.g. data.verifyPhoneNumberCode.
        if (data.has(request)) {
          apiResponse.body = gson.fromJson(data.getAsJsonObject(request), dataType.getType());
        }
      }
    } catch (Exception ignored) { }

    return apiResponse;
  }
}
