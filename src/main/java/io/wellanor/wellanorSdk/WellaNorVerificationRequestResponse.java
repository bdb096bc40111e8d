/*
 * Result of startPhoneNumberVerification. parse reads data.startPhoneNumberVerification into
 * success, a Boolean that stays null when the server leaves it out.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class WellaNorVerificationRequestResponse extends BaseResponse {
  private static final String REQUEST = "startPhoneNumberVerification";

  @SerializedName("success")
  public Boolean success;

  static ApiResponse<WellaNorVerificationRequestResponse> parse(JsonObject responseObject) {
    return ApiResponse.parseResponse(
        REQUEST, responseObject, new TypeToken<WellaNorVerificationRequestResponse>() {});
  }
}
