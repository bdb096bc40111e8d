/*
 * Map of user data entries. getBio returns the bio entry cast to String.
 */
package io.wellanor.wellanorSdk;

import java.util.HashMap;

public class WellaNorUserData extends HashMap<String, Object> {
  public static final String META_PROPERTY_BIO = "bio";

  public String getBio() {
    return (String) this.get(WellaNorUserData.META_PROPERTY_BIO);
  }
}
