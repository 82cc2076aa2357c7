/*
 * Retrofit declarations for reading a sticker set, creating one, adding a sticker to one and
 * deleting a sticker from one. Each method takes its full request URL as the first argument.
 * Creation and additions upload the sticker image as a multipart part, while deletion sends a form
 * field.
 */
package io.dorrolor.stickery.c;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The Telegram Bot API's sticker-set methods; each url is the bot's base URL plus the method.
 */
public interface TelegramApi {
    /**
     * Passes the set's name as a query parameter, and the caller reads the raw response body.
     */
    @GET
    Call<ResponseBody> getStickerSet(@Url String url, @Query("name") String name);

    @Multipart
    @POST
    Call<ResponseBody> createNewStickerSet(@Url String url, @Part("user_id") RequestBody userId, @Part("name") RequestBody name, @Part("title") RequestBody title, @Part("emojis") RequestBody emojis, @Part MultipartBody.Part pngSticker);

    /**
     * Returns an RxJava Observable rather than a Call, so the request runs only once something
     * subscribes.
     */
    @Multipart
    @POST
    Observable<ResponseBody> addStickerToSet(@Url String url, @Part("user_id") RequestBody userId, @Part("name") RequestBody name, @Part("emojis") RequestBody emojis, @Part MultipartBody.Part pngSticker);

    /**
     * The sticker to remove is sent as a single form-encoded field.
     */
    @FormUrlEncoded
    @POST
    Observable<ResponseBody> deleteStickerFromSet(@Url String url, @Field("sticker") String sticker);
}
