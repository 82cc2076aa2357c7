/*
 * Builds an analytics event from the caller's context, event name, category and optional ad id,
 * then hands it to the event's companion for posting, with the shared error logger as the failure
 * handler.
 */
package app.analytics;

import android.content.Context;

import app.analytics.ads.AnalyticsEvent;

/**
 * Entry point for posting analytics events.
 */
public final class Analytics {
    public static final Analytics instance = new Analytics();

    private Analytics() {
    }

    private final void validate(Context context) {
        // No validation is performed.
    }

    public final void postEvent(Context context, String event, String category, Integer adId) {
        validate(context);
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(context, event, category, adId);
        AnalyticsEvent.companion.post(analyticsEvent, ErrorLogger.instance);
    }
}
