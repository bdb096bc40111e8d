// Stand-in for the Intercom SDK's HtmlCompat helper (see Intercom): HTML to styled text, with the
// platform's parser in its legacy mode on every API level.
package io.intercom.android.sdk.commons.utilities;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {
    private HtmlCompat() {
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(source);
    }
}
