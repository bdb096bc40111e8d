/*
 * One user error a mutation returns: its code and message, the input field involved, and the path
 * of names leading to it.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WellaNorUserError {
  @SerializedName("code")
  public String code;

  @SerializedName("message")
  public String message;

  @SerializedName("field")
  public String field;

  @SerializedName("fieldPath")
  public ArrayList<String> fieldPath;
}
