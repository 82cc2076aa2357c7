/*
 * Holds one Retrofit setup shared by every request, built from a base URL that can come from a
 * system property. It uses OkHttp with 30-second connect, read and write timeouts plus the auth
 * interceptor, an RxJava 2 call adapter and a Gson converter. The ApiService implementation is
 * created lazily on the first getService call. execute subscribes a request on the I/O scheduler,
 * delivers its result on the Android main thread, and routes it to the caller's success or error
 * function.
 */
package app.analytics.api;

import com.google.gson.GsonBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.analytics.ads.Ad;
import app.analytics.ads.AnalyticsEvent;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public final class ApiClient {
    /**
     * Can be overridden with the analytics.api.url system property. Relative endpoint paths
     * resolve against this value, and Retrofit requires it to end with a slash.
     */
    private static final String baseUrl = System.getProperty("analytics.api.url", "https://www.kestrel.example/api/");

    public static final ApiClient instance = new ApiClient();
    /**
     * Must stay after instance, because static fields initialize in textual order. If it came
     * first, buildRetrofit would be called on a still-null instance.
     */
    private final static Retrofit retrofit = instance.buildRetrofit();
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
     * service.
     */
    private final static Lazy serviceLazy = LazyKt.lazy(ServiceFactory.instance);

    private ApiClient() {
    }

    /**
     * Returns the Retrofit instance used by the client.
     */
    public static final Retrofit getRetrofit(ApiClient client) {
        return retrofit;
    }

    private final Retrofit buildRetrofit() {
        AuthInterceptor interceptor = AuthInterceptor.instance;
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.addInterceptor(interceptor);
        OkHttpClient okHttpClient = okHttpBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(okHttpClient);
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("");
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
        retrofitBuilder.baseUrl(baseUrl);
        return retrofitBuilder.build();
    }

    public final ApiService getService() {
        // The first call runs ServiceFactory. Later calls return the same proxy.
        return (ApiService) serviceLazy.getValue();
    }

    public final void execute(io.reactivex.Observable<?> request, Function1<Object, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        // Nothing is sent until subscribe. The adapters turn RxJava's Consumer callbacks into the
        // Kotlin functions passed in.
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SuccessConsumer<>(onSuccess), new ErrorConsumer<>(onError));
    }

    /**
     * Represents the available calls the client can do.
     */
    public interface ApiService {
        /**
         * Posts the event serialized by Gson as JSON to app/analytics under the base URL and
         * returns the raw response body.
         */
        @Headers({"Content-type: application/json"})
        @POST("app/analytics")
        io.reactivex.Observable<ResponseBody> postAnalytics(@Body AnalyticsEvent body);

        /**
         * Gson maps the returned JSON array into Ad objects using their field annotations.
         */
        @GET("app/ads")
        io.reactivex.Observable<List<Ad>> fetchAds();
    }
}
