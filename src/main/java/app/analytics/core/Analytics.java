package app.analytics.core;

import android.content.Context;

/**
 * Starts the analytics library for an app: when enabled, the app's start event is posted with the
 * app key as its category.
 */
public final class Analytics {
    public Analytics(Context context, String appKey, boolean enabled) {
        if (enabled) {
            // Posting happens in the constructor, so each new enabled instance posts another
            // app_start.
            app.analytics.Analytics.instance.postEvent(context, "app_start", appKey, null);
        }
    }
}
