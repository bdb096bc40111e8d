// Stand-in for the Intercom SDK's Company (see Intercom): the company a user belongs to.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class Company {
    private final Map<String, Object> attributes;

    private Company(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        public Builder withName(String name) {
            attributes.put("name", name);
            return this;
        }

        public Builder withCompanyId(String companyId) {
            attributes.put("company_id", companyId);
            return this;
        }

        public Company build() {
            return new Company(new HashMap<>(attributes));
        }
    }
}
