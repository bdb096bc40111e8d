// Stand-in for Chromium's org.chromium.base.ContextUtils (Cronet internals that the native voice
// library, absent here, ships with, under shortened names): a(Context) keeps the application
// context for the library; b() would hand it to the native side, which is absent, so it only
// checks that a(Context) came first.
package org.chromium.base;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void a(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void b() {
        if (applicationContext == null) throw new IllegalStateException("No application context; call a(Context) first");
    }
}
