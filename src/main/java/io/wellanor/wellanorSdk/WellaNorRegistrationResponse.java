/*
 * Holds the result of the registerFromRegistrationToken mutation. parse pulls
 * data.registerFromRegistrationToken from the reply JSON and maps its token object, with app, user
 * and userToken, onto session.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class WellaNorRegistrationResponse extends BaseResponse {
  private static final String REQUEST = "registerFromRegistrationToken";

  @SerializedName("token")
  public WellaNorSession session;

  static ApiResponse<WellaNorRegistrationResponse> parse(JsonObject responseObject) {
    return ApiResponse.parseResponse(
        REQUEST, responseObject, new TypeToken<WellaNorRegistrationResponse>() {});
  }
}
