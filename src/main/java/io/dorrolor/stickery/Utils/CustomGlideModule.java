/*
 * Sends every image Glide fetches by URL through one OkHttpClient with 30-second connect and read
 * timeouts. The @GlideModule annotation lets Glide find this module and call registerComponents
 * once at startup, before any load runs.
 */
package io.dorrolor.stickery.Utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@GlideModule
public class CustomGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.connectTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();


        OkHttpUrlLoader.Factory client_factory = new OkHttpUrlLoader.Factory(client);

        // replace drops every loader Glide had for GlideUrl to InputStream and keeps only this
        // one, so no URL load falls back to the default connection.
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, client_factory);
    }
}
