package app.analytics.ads;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import app.analytics.api.ApiClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * An analytics event as posted to the backend: the app's package, the device language, the event,
 * its category and the ad it concerns, if any.
 */
public final class AnalyticsEvent {
    /**
     * Entry point for the network call that posts events.
     */
    public static final Companion companion = new Companion(null);

    @SerializedName("app")
    private final String app;
    @SerializedName("language")
    private final String language;
    @SerializedName("event")
    private final String event;
    @SerializedName("category")
    private final String category;
    @SerializedName("ad_id")
    private final Integer adId;

    /**
     * The package name and language are read once, when the event is built, from the context and
     * the default locale at that moment. adId is null for events that concern no ad.
     */
    public AnalyticsEvent(Context context, String event, String category, Integer adId) {
        this.app = context.getPackageName();
        this.language = Locale.getDefault().getLanguage();
        this.event = event;
        this.category = category;
        this.adId = adId;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is unused and only tells this constructor apart; the static field passes
         * null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Posts the event; the response is ignored and a failure goes to onError.
         */
        public final void post(AnalyticsEvent event, Function1<? super Throwable, Unit> onError) {
            ApiClient client = ApiClient.instance;
            // A success result is mapped to Unit and dropped, so only onError ever reaches the
            // caller.
            client.execute(client.getService().postAnalytics(event), result -> Unit.INSTANCE, onError);
        }
    }
}
