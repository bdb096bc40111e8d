// Stand-in for the Intercom SDK's ScreenUtils helper (see Intercom): dp to pixels on the given
// context's display, rounded.
package io.intercom.android.sdk.commons.utilities;

import android.content.Context;
import android.content.res.Resources;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Without a context, the system's display metrics are used. */
    public static int dpToPx(float dp, Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
