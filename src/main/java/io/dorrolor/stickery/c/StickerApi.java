package io.dorrolor.stickery.c;

import java.util.List;

import io.dorrolor.stickery.Models.ArtistPackAPI;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.SharePackResponseAPI;
import io.dorrolor.stickery.Models.StickerPack;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The sticker backend: catalog, packs, shared packs and the Telegram bot list.
 */
public interface StickerApi {
    @GET("categories")
    Call<List<Category>> getCategories();

    /**
     * Packs are fetched by numeric id, while shared packs use string share ids.
     */
    @GET("packs/{id}")
    Call<StickerPack> getStickerPack(@Path("id") int packId);

    // What a shared link's id points to: {id, is_artist}
    @GET("share/{shareId}/info")
    Call<ArtistPackAPI> getSharedPackInfo(@Path("shareId") String sharedId);

    // The pack uploaded under a share id, with its images as base64
    @GET("share/{shareId}/pack")
    Call<StickerPack> getSharedPack(@Path("shareId") String shareId);

    /**
     * Sends the whole pack as a JSON body, with dates written in the shared Gson format.
     */
    @POST("share")
    Call<SharePackResponseAPI> sharePack(@Body StickerPack sharedPack);

    // A JSON array of {base_url, bot_name, user_id}
    @GET("telegram/bots")
    Call<ResponseBody> getTelegramBots();
}
