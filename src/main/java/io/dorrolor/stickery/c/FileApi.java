package io.dorrolor.stickery.c;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Image downloads from the absolute URLs the backend sends.
 */
public interface FileApi {
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<ResponseBody> downloadTrayImage(@Url String url);

    @GET
    Observable<ResponseBody> downloadStickerImage(@Url String url);
}
