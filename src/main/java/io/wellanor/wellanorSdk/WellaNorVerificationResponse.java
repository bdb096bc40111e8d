/*
 * Result of verifyPhoneNumberCode. parse reads data.verifyPhoneNumberCode into an array of
 * sessions taken from tokens, plus the registration token. This matches the selection
 * verifyCodeMutation requests.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class WellaNorVerificationResponse extends BaseResponse {
  private static final String REQUEST = "verifyPhoneNumberCode";

  @SerializedName("tokens")
  public WellaNorSession[] sessions;

  @SerializedName("registrationToken")
  public String token;

  static ApiResponse<WellaNorVerificationResponse> parse(JsonObject responseObject) {
    return ApiResponse.parseResponse(
        REQUEST, responseObject, new TypeToken<WellaNorVerificationResponse>() {});
  }
}
