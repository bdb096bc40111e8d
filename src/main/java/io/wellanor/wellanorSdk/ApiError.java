/*
 * Gson-mapped server error entry holding code, reason and message strings.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

final class ApiError {
  @SerializedName("code") String code;
  @SerializedName("reason") String reason;
  @SerializedName("message") String message;
}
