/*
 * Models one ad campaign that Gson builds from backend JSON, with each field bound to its JSON key
 * by its annotation, and picks the title, description or call-to-action text that matches the
 * device language. The companion fetches the whole ad list through the shared API client and
 * reports it to a two-argument callback as either a list or an error. Equality and hashing cover
 * all seventeen fields, so two ads are equal only when every text, URL, count and the position
 * match.
 */
package app.analytics.ads;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

import app.analytics.api.ApiClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * An ad campaign as returned by the backend, with texts in English, Spanish and Portuguese.
 */
public final class Ad {
    /**
     * The single companion instance. The null marker argument only selects the public constructor.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Primitive int, so a missing JSON id leaves it at 0 rather than null.
     */
    @SerializedName("id")
    private int adId;
    @SerializedName("app_name")
    private String appName;
    @SerializedName("ad_title_en")
    private String adTitleEn;
    @SerializedName("ad_title_es")
    private String adTitleEs;
    @SerializedName("ad_description_en")
    private String adDescriptionEn;
    @SerializedName("ad_description_es")
    private String adDescriptionEs;
    @SerializedName("ad_cta_en")
    private String adCtaEn;
    @SerializedName("ad_cta_es")
    private String adCtaEs;
    @SerializedName("ad_app_url")
    private String adAppURL;
    @SerializedName("ad_icon_url")
    private String adIconURL;
    /**
     * Primitive as well, so a missing show count reads as 0.
     */
    @SerializedName("ad_max_show_count")
    private int adMaxShowCount;
    /**
     * Boxed Integer, so a missing or JSON-null position stays null, and equality and hashing treat
     * it as 0 or null accordingly.
     */
    @SerializedName("ad_position")
    private Integer adPosition;
    @SerializedName("ad_image_url")
    private String adImageURL;
    @SerializedName("ad_app_url_scheme")
    private String adAppURLScheme;
    @SerializedName("ad_title_pt")
    private String adTitlePt;
    @SerializedName("ad_description_pt")
    private String adDescriptionPt;
    @SerializedName("ad_cta_pt")
    private String adCtaPt;

    public final String getAdAppURL() {
        return this.adAppURL;
    }

    public final String getAdAppURLScheme() {
        return this.adAppURLScheme;
    }

    public final int getAdId() {
        return this.adId;
    }

    public final String getAdImageURL() {
        return this.adImageURL;
    }

    public final int getAdMaxShowCount() {
        return this.adMaxShowCount;
    }

    public final String getAppName() {
        return this.appName;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once. A null or non-Ad argument returns false.
        if (this != obj) {
            if (obj instanceof Ad) {
                Ad ad = (Ad) obj;
                // Intrinsics.areEqual treats two nulls as equal, so a field absent on both ads
                // does not break equality.
                if (this.adId != ad.adId || !Intrinsics.areEqual(this.appName, ad.appName) || !Intrinsics.areEqual(this.adTitleEn, ad.adTitleEn) || !Intrinsics.areEqual(this.adTitleEs, ad.adTitleEs) || !Intrinsics.areEqual(this.adDescriptionEn, ad.adDescriptionEn) || !Intrinsics.areEqual(this.adDescriptionEs, ad.adDescriptionEs) || !Intrinsics.areEqual(this.adCtaEn, ad.adCtaEn) || !Intrinsics.areEqual(this.adCtaEs, ad.adCtaEs) || !Intrinsics.areEqual(this.adAppURL, ad.adAppURL) || !Intrinsics.areEqual(this.adIconURL, ad.adIconURL) || this.adMaxShowCount != ad.adMaxShowCount || !Intrinsics.areEqual(this.adPosition, ad.adPosition) || !Intrinsics.areEqual(this.adImageURL, ad.adImageURL) || !Intrinsics.areEqual(this.adAppURLScheme, ad.adAppURLScheme) || !Intrinsics.areEqual(this.adTitlePt, ad.adTitlePt) || !Intrinsics.areEqual(this.adDescriptionPt, ad.adDescriptionPt) || !Intrinsics.areEqual(this.adCtaPt, ad.adCtaPt)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The call-to-action text in the device language, falling back to English.
     */
    public final String getLocalizedCta() {
        String cta;
        // Any language outside the five codes below, such as fr or de, takes the English text.
        String language = Locale.getDefault().getLanguage();
        if (language != null) {
            // Each case constant is the String hash of the code that the case then checks, e.g. ca
            // gives 99*31+97 = 3166. The equals call rules out a different string that has the
            // same hash.
            switch (language.hashCode()) {
                case 3166:
                    // Catalan, Spanish, Basque and Galician all map to the Spanish text. Only pt
                    // maps to the Portuguese text.
                    if (!language.equals("ca")) {
                        cta = this.adCtaEn;
                        break;
                    } else {
                        cta = this.adCtaEs;
                        break;
                    }
                case 3246:
                    if (!language.equals("es")) {
                        cta = this.adCtaEn;
                        break;
                    } else {
                        cta = this.adCtaEs;
                        break;
                    }
                case 3248:
                    if (!language.equals("eu")) {
                        cta = this.adCtaEn;
                        break;
                    } else {
                        cta = this.adCtaEs;
                        break;
                    }
                case 3301:
                    if (!language.equals("gl")) {
                        cta = this.adCtaEn;
                        break;
                    } else {
                        cta = this.adCtaEs;
                        break;
                    }
                case 3588:
                    if (!language.equals("pt")) {
                        cta = this.adCtaEn;
                        break;
                    } else {
                        cta = this.adCtaPt;
                        break;
                    }
                default:
                    cta = this.adCtaEn;
                    break;
            }
            // Unlike title and description, a missing translated call-to-action falls back to
            // English. For example, a Portuguese device with adCtaPt null gets adCtaEn.
            return cta == null ? this.adCtaEn : cta;
        }
        return this.adCtaEn;
    }

    /**
     * The description in the device language, falling back to English.
     */
    public final String getLocalizedDescription() {
        // Same language mapping as the call-to-action, but with no null fallback: an es device
        // with adDescriptionEs null gets null, not English.
        String language = Locale.getDefault().getLanguage();
        if (language != null) {
            switch (language.hashCode()) {
                case 3166:
                    if (language.equals("ca")) {
                        return this.adDescriptionEs;
                    }
                    break;
                case 3246:
                    if (language.equals("es")) {
                        return this.adDescriptionEs;
                    }
                    break;
                case 3248:
                    if (language.equals("eu")) {
                        return this.adDescriptionEs;
                    }
                    break;
                case 3301:
                    if (language.equals("gl")) {
                        return this.adDescriptionEs;
                    }
                    break;
                case 3588:
                    if (language.equals("pt")) {
                        return this.adDescriptionPt;
                    }
                    break;
            }
        }
        return this.adDescriptionEn;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold: each step multiplies the running value by 31 and adds the next
        // field's hash, with null adding 0. For example, adId 2 with appName null gives
        // 31*(2*31+0) = 1922 after the next assignment. Overflow simply wraps.
        int result = this.adId;
        String appName = this.appName;
        int ctaPtHash = 0;
        result = 31 * ((result * 31) + (appName != null ? appName.hashCode() : 0));
        String adTitleEn = this.adTitleEn;
        result = 31 * (result + (adTitleEn != null ? adTitleEn.hashCode() : 0));
        String adTitleEs = this.adTitleEs;
        result = 31 * (result + (adTitleEs != null ? adTitleEs.hashCode() : 0));
        String adDescriptionEn = this.adDescriptionEn;
        result = 31 * (result + (adDescriptionEn != null ? adDescriptionEn.hashCode() : 0));
        String adDescriptionEs = this.adDescriptionEs;
        result = 31 * (result + (adDescriptionEs != null ? adDescriptionEs.hashCode() : 0));
        String adCtaEn = this.adCtaEn;
        result = 31 * (result + (adCtaEn != null ? adCtaEn.hashCode() : 0));
        String adCtaEs = this.adCtaEs;
        result = 31 * (result + (adCtaEs != null ? adCtaEs.hashCode() : 0));
        String adAppURL = this.adAppURL;
        result = 31 * (result + (adAppURL != null ? adAppURL.hashCode() : 0));
        String adIconURL = this.adIconURL;
        // Folds adIconURL and the primitive adMaxShowCount in one expression, keeping the same
        // multiply-then-add order as the other steps.
        result = (((result + (adIconURL != null ? adIconURL.hashCode() : 0)) * 31) + this.adMaxShowCount) * 31;
        Integer adPosition = this.adPosition;
        result = 31 * (result + (adPosition != null ? adPosition.hashCode() : 0));
        String adImageURL = this.adImageURL;
        result = 31 * (result + (adImageURL != null ? adImageURL.hashCode() : 0));
        String adAppURLScheme = this.adAppURLScheme;
        result = 31 * (result + (adAppURLScheme != null ? adAppURLScheme.hashCode() : 0));
        String adTitlePt = this.adTitlePt;
        result = 31 * (result + (adTitlePt != null ? adTitlePt.hashCode() : 0));
        String adDescriptionPt = this.adDescriptionPt;
        result = 31 * (result + (adDescriptionPt != null ? adDescriptionPt.hashCode() : 0));
        String adCtaPt = this.adCtaPt;
        if (adCtaPt != null) {
            ctaPtHash = adCtaPt.hashCode();
        }
        // The last field is added without a final multiply, which closes the fold. The field order
        // matches equals.
        return result + ctaPtHash;
    }

    /**
     * The title in the device language, falling back to English.
     */
    public final String getLocalizedTitle() {
        // Uses the same mapping as the description. A null Spanish or Portuguese title is returned
        // as null rather than replaced with English.
        String language = Locale.getDefault().getLanguage();
        if (language != null) {
            switch (language.hashCode()) {
                case 3166:
                    if (language.equals("ca")) {
                        return this.adTitleEs;
                    }
                    break;
                case 3246:
                    if (language.equals("es")) {
                        return this.adTitleEs;
                    }
                    break;
                case 3248:
                    if (language.equals("eu")) {
                        return this.adTitleEs;
                    }
                    break;
                case 3301:
                    if (language.equals("gl")) {
                        return this.adTitleEs;
                    }
                    break;
                case 3588:
                    if (language.equals("pt")) {
                        return this.adTitlePt;
                    }
                    break;
            }
        }
        return this.adTitleEn;
    }

    @Override
    public String toString() {
        // Prints all seventeen fields in declaration order, with null fields shown as null.
        return "KestrelAd(adId=" + this.adId + ", appName=" + this.appName + ", adTitleEn=" + this.adTitleEn + ", adTitleEs=" + this.adTitleEs + ", adDescriptionEn=" + this.adDescriptionEn + ", adDescriptionEs=" + this.adDescriptionEs + ", adCtaEn=" + this.adCtaEn + ", adCtaEs=" + this.adCtaEs + ", adAppURL=" + this.adAppURL + ", adIconURL=" + this.adIconURL + ", adMaxShowCount=" + this.adMaxShowCount + ", adPosition=" + this.adPosition + ", adImageURL=" + this.adImageURL + ", adAppURLScheme=" + this.adAppURLScheme + ", adTitlePt=" + this.adTitlePt + ", adDescriptionPt=" + this.adDescriptionPt + ", adCtaPt=" + this.adCtaPt + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor that takes an ignored marker, so the static field can build the
         * companion without calling the private constructor directly.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fetches the ads from the backend.
         * @param callback Called with the list of ads, or with the error if the request failed.
         */
        public final void fetchAds(Function2<? super List<Ad>, ? super Throwable, Unit> callback) {
            // Success and error go through separate adapters that both end in the same callback,
            // so the callback receives either (ads, null) or (null, error).
            ApiClient client = ApiClient.instance;
            // Returns at once. The request runs on the I/O scheduler, and the callback fires later
            // on the main thread.
            client.execute(client.getService().fetchAds(), new AdsSuccessCallback(callback), new AdsErrorCallback(callback));
        }
    }
}
