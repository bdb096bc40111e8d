/*
 * Gson-mapped holder exposing the privacy_url and terms_url JSON keys as camel-case public fields.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class WellaNorAppDetails {

    @SerializedName("privacy_url") public String privacyUrl;
    @SerializedName("terms_url") public String termsUrl;

    public WellaNorAppDetails() {

    }
}
