package app.analytics.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

final class AuthInterceptor implements Interceptor {
    public static final AuthInterceptor instance = new AuthInterceptor();

    AuthInterceptor() {
    }

    /**
     * Without a token the request is forwarded as built from the original. With a token, an
     * Authorization header is added to a fresh copy.
     */
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        //Create new request leaving it unmodified
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();
        Request request = requestBuilder.build();

        //If the token isn't empty
        if (!Intrinsics.areEqual(AuthTokenHolder.instance.getToken(), "")) {
            //Create new request
            requestBuilder = chain.request().newBuilder();
            //Add authorization header with the static token
            requestBuilder.addHeader("Authorization", "YOUR_AUTH_TOKEN");
            request = requestBuilder.build();
        }
        return chain.proceed(request);
    }
}
