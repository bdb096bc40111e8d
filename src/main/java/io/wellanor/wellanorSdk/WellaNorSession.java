/*
 * Groups an app, a user and that user's token, mapped from the keys app, user and userToken.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

public class WellaNorSession {
  @SerializedName("app")
  public WellaNorApp app;

  @SerializedName("user")
  public WellaNorUser user;

  @SerializedName("userToken")
  public String token;
}
