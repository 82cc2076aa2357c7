package io.dorrolor.stickery.c;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients for the sticker backend, file downloads and the Telegram Bot API. The backend
 * base URL is the system property stickery.api.url, read on every call so that it can be set
 * before use; the file and Telegram calls take absolute URLs.
 */
public class ApiClients {
    /**
     * A single OkHttpClient shared by every Retrofit, so connections and threads are pooled once.
     */
    private static final OkHttpClient client = new OkHttpClient();
    // Dates are ISO 8601 with a zone, as the backend writes created_at and updated_at.
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();

    /**
     * A new Retrofit is built on each call. An api object that has already been created keeps the
     * base URL it was built with.
     */
    private static Retrofit retrofit() {
        // Retrofit requires the base URL to end in '/', and relative paths such as categories
        // resolve against it.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("stickery.api.url", "http://localhost:8080/"))
                .client(client)
                // Callbacks on the main thread, as Retrofit does on a device (off one it would call back on OkHttp's threads).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static StickerApi getStickerApi() {
        return retrofit().create(StickerApi.class);
    }

    public static FileApi getFileApi() {
        return retrofit().create(FileApi.class);
    }

    public static TelegramApi getTelegramApi() {
        return retrofit().create(TelegramApi.class);
    }
}
