// Stand-in for the Intercom SDK (io.intercom.android.sdk), a hosted support chat that no machine
// here reaches. It keeps what the app tells it (workspace, signed-in user, user attributes) and,
// asked for the messenger, logs that it can't open one. Before initialize, client() is a client
// that only logs, as no workspace is known.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
    private static final String LOG_TAG = "Intercom";
    private static Intercom client = new Intercom(null, null);

    private final String apiKey;
    private final String appId;
    private String userId;
    private final Map<String, Object> attributes = new HashMap<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        if (!initialized("register a user")) return;
        userId = registration.getUserId();
        attributes.clear();
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        if (!initialized("update the user") || userId == null) return;
        attributes.putAll(userAttributes.getAttributes());
    }

    public synchronized void displayMessenger() {
        if (!initialized("display the messenger")) return;
        Log.w(LOG_TAG, "The messenger of workspace " + appId + " for user " + userId + " is a hosted service, not reachable here");
    }

    public synchronized void logout() {
        userId = null;
        attributes.clear();
    }

    private boolean initialized(String what) {
        if (appId != null && apiKey != null) return true;
        Log.e(LOG_TAG, "Intercom is not initialised; can't " + what);
        return false;
    }
}
