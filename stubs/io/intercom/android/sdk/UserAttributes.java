// Stand-in for the Intercom SDK's UserAttributes (see Intercom): what is known of the user.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        public Builder withName(String name) {
            attributes.put("name", name);
            return this;
        }

        public Builder withCompany(Company company) {
            attributes.put("company", company.getAttributes());
            return this;
        }

        public Builder withCustomAttributes(Map<String, ?> customAttributes) {
            attributes.put("custom_attributes", new HashMap<String, Object>(customAttributes));
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(attributes));
        }
    }
}
