/*
 * Gson maps the response's userErrors array onto errors; when the field is absent, errors stays
 * null.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class BaseResponse {
    @SerializedName("userErrors")
    public ArrayList<WellaNorUserError> errors;
}
