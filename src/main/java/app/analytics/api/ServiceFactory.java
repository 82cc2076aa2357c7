/*
 * A zero-argument Kotlin function that the client's lazy holder runs once to create the ApiService
 * implementation from the shared Retrofit instance.
 */
package app.analytics.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ServiceFactory extends Lambda<ApiClient.ApiService> implements Function0<ApiClient.ApiService> {
    public static final ServiceFactory instance = new ServiceFactory();

    ServiceFactory() {
        super(0);
    }

    @Override
    public final ApiClient.ApiService invoke() {
        return ApiClient.getRetrofit(ApiClient.instance).create(ApiClient.ApiService.class);
    }
}
