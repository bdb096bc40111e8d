// Stand-in for Firebase Instance ID (FCM tokens come from Google's servers through Google Play
// services, neither on this machine). Each FirebaseApp gets an instance id and a messaging token
// made here from random bytes and kept in the app's preferences until deleted. A new token of the
// default app is handed to the app's FirebaseMessagingService (onNewToken), if the manifest
// declares one for the action com.google.firebase.MESSAGING_EVENT. deliver() stands in for FCM's
// delivery: a push's data map sent to a token reaches the messaging service of the app that holds it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> INSTANCES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        this.prefs = app.getApplicationContext()
                .getSharedPreferences("com.google.firebase.iid." + app.getName(), Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = INSTANCES.get(app.getName());
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
            INSTANCES.put(app.getName(), instance);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String id;
        final String token;
        boolean made = false;
        synchronized (this) {
            String storedId = prefs.getString("id", null);
            String storedToken = prefs.getString("token", null);
            if (storedId == null) storedId = random(8);
            if (storedToken == null) {
                storedToken = storedId + ":" + random(105);
                made = true;
                prefs.edit().putString("id", storedId).putString("token", storedToken).apply();
            }
            id = storedId;
            token = storedToken;
        }
        if (made && FirebaseApp.DEFAULT_APP_NAME.equals(app.getName())) announce(token);
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    /** Forgets the instance id and its token; the next getInstanceId makes new ones. */
    public synchronized void deleteInstanceId() {
        prefs.edit().remove("id").remove("token").apply();
    }

    /** Forgets the token if it is the current one; the scope ("FCM") has only the one token. */
    public synchronized void deleteToken(String token, String scope) {
        if (token != null && token.equals(prefs.getString("token", null))) {
            prefs.edit().remove("token").apply();
        }
    }

    /**
     * Hands a push (its data map) to the app holding the token, as Android does: in an intent for
     * MESSAGING_EVENT to the app's best matching messaging service, started on the main thread.
     * False when no app holds the token or none declares a messaging service.
     */
    public static boolean deliver(String token, Map<String, String> data) {
        FirebaseInstanceId holder = null;
        synchronized (FirebaseInstanceId.class) {
            for (FirebaseInstanceId i : INSTANCES.values()) {
                if (token != null && token.equals(i.prefs.getString("token", null))) holder = i;
            }
        }
        if (holder == null) return false;
        final Context context = holder.app.getApplicationContext();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) return false;
        final Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
        return true;
    }

    private void announce(String token) {
        Context context = app.getApplicationContext();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            try {
                context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
            } catch (IllegalStateException e) {
                // An app in the background may not start services; the token is still kept.
                Log.w("FirebaseInstanceId", "New token not handed to " + info.serviceInfo.name + ": " + e);
            }
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
