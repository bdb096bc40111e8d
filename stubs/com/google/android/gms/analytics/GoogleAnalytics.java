// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), a hosted service
// that no machine here reaches. Trackers build their hits as the Measurement Protocol's
// parameter maps; this instance dispatches each hit to the device log (tag "GAv4").
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

public final class GoogleAnalytics {
    static final String LOG_TAG = "GAv4";
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    /** A tracker set up from an XML resource of &lt;string name="ga_trackingId"&gt; and the like. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Tracker configuration unreadable: " + e);
        }
        return new Tracker(this, context, trackingId);
    }

    void dispatch(Map<String, String> hit) {
        Log.v(LOG_TAG, "Hit " + hit);
    }
}
