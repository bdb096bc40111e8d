/*
 * Plain app record that Gson fills from the JSON keys id, name, subdomain and userLimit; fields
 * are public and mutable.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class WellaNorApp {
    @SerializedName("id") public String id;
    @SerializedName("name") public String name;
    @SerializedName("subdomain") public String subdomain;
    @SerializedName("userLimit") public int userLimit;

    public WellaNorApp() {

    }
}
