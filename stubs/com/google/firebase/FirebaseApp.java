// Stand-in for Firebase's FirebaseApp (Firebase needs Google Play services and Google's servers,
// not on this machine): the named apps of the process, each with its context and options. The
// default app is made at start-up by FirebaseInitProvider, from the google_app_id and
// google_api_key string resources when the app has them.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS.values());
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (APPS) {
            if (APPS.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp firebaseApp = new FirebaseApp(app, name, options);
            APPS.put(name, firebaseApp);
            return firebaseApp;
        }
    }

    /** The default app, once per start of the process; later calls return the one there is. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            FirebaseApp existing = APPS.get(DEFAULT_APP_NAME);
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (existing != null && existing.context == app) return existing;
            // Another application object is another start of the process (a new test in one JVM): its apps are new.
            if (existing != null) APPS.clear();
            return initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId(stringResource(context, "google_app_id"))
                    .setApiKey(stringResource(context, "google_api_key"))
                    .build(), DEFAULT_APP_NAME);
        }
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            return app;
        }
    }

    private static String stringResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
