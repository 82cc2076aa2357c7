/*
 * Shows the packs of one category as cards in a horizontal list with no header, so adapter
 * position equals pack index. The card layout and size come from the category format: format 2
 * uses the narrower pack_item_explore2 card with content height, and any other format uses a card
 * twice as wide with a fixed height. Tray icons are loaded by Glide from the cached file. When no
 * cached name is stored or that load fails, loadTrayImage downloads the image, writes PNG and WebP
 * copies on a background thread and then records their names on the pack in a Realm transaction on
 * the main thread. Taps hand the pack to the OnPackClickListener.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.ApiClients;
import io.realm.Realm;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExplorePacksAdapter extends RecyclerView.Adapter<ExplorePacksAdapter.ExplorePackViewHolder> {

    private Category category;
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    private Context context;
    /**
     * Display width in pixels, read once in the constructor; every card of this adapter is sized
     * from it.
     */
    private int screenWidth;
    private Realm realm;

    /**
     * Holder for one pack card; itemContainer's padding and layout size are rewritten on every
     * bind.
     */
    public class ExplorePackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView packName;
        TextView publisherLabel;
        ImageView trayIcon;
        RelativeLayout backgroundItem;
        LinearLayout itemContainer;

        ExplorePackViewHolder(View view) {
            super(view);
            this.packName = view.findViewById(R.id.packName);
            this.publisherLabel = view.findViewById(R.id.floatingBarLabelLeft);
            this.trayIcon = view.findViewById(R.id.packTrayIcon);
            this.itemContainer = view.findViewById(R.id.itemContainer);
            this.backgroundItem = view.findViewById(R.id.backgroundItem);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // There is no header here, so the adapter position is the pack index directly; with a
            // null listener, taps are ignored.
            if (ExplorePacksAdapter.this.listener != null)
                ExplorePacksAdapter.this.listener.onPackClick(category.realmGet$sticker_packs().realmGet$packs().get(getAdapterPosition()));
        }
    }

    public ExplorePacksAdapter(Context context, Category category, Realm realm, OnPackClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
        this.realm = realm;
        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    //this method loads tray image from network and saves it to the cache and appends to realm
    private void loadTrayImage(StickerPack pack, ExplorePackViewHolder holder) {
        ApiClients.getFileApi().downloadFile(pack.realmGet$hq_tray_url())
                .enqueue(new Callback<ResponseBody>() {
                       @Override
                       public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                           // context must be an AppCompatActivity; once it is finishing, the body
                           // is only closed.
                           if (response.body() != null && !((AppCompatActivity)context).isFinishing()) {
                               // A null bitmap, from data that cannot be decoded, ends the
                               // callback with nothing written or stored.
                               final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                               if(bitmap != null) {

                                   //create variables to be used in afterwards to update the realm and set the UI result
                                   final String packId = pack.realmGet$identifier();
                                   // The same URL with two suffixes gives the PNG and WebP copies
                                   // of one bitmap distinct cache names.
                                   final String trayImageFile = StickerCache.buildFileName(pack.realmGet$hq_tray_url(), "-tray");
                                   final String hqTrayImageFile = StickerCache.buildFileName(pack.realmGet$hq_tray_url(), "-hq-tray");

                                   // The names are stored once the files are written; a holder
                                   // rebound to another pack meanwhile keeps its icon.
                                   new Thread(() -> {
                                       StickerCache.savePngToDir(bitmap, packId, trayImageFile);
                                       StickerCache.saveWebpToDir(bitmap, packId, hqTrayImageFile);

                                       new Handler(Looper.getMainLooper()).post(() -> {
                                           if (holder.itemView.getTag() == pack)
                                               holder.trayIcon.setImageBitmap(bitmap);
                                           // The names and updateDataVersion are committed
                                           // together even if the holder has moved on, so the next
                                           // bind of this pack loads from the cache.
                                           realm.beginTransaction();
                                           pack.realmSet$trayImageFile(trayImageFile);
                                           pack.realmSet$hqTrayImageFile(hqTrayImageFile);
                                           pack.updateDataVersion();
                                           realm.commitTransaction();
                                       });
                                   }).start();
                               }
                           }
                           // The body is closed whether or not it was decoded; decoding has
                           // already consumed the stream by this point.
                           if (response.body() != null)
                               response.body().close();
                       }

                       // Failures are dropped; the card keeps whatever image it had, and nothing
                       // is retried until a later bind.
                       @Override
                       public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                       }
                   }
                );
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the category, so all cards of one adapter share one layout.
        return category.realmGet$format() == 2 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // With no header row, the count equals the number of packs, and an empty list shows
        // nothing.
        return category.realmGet$sticker_packs().realmGet$packs().size();
    }

    @Override
    public void onBindViewHolder(ExplorePackViewHolder holderItem, int position) {

        final StickerPack pack = category.realmGet$sticker_packs().realmGet$packs().get(position);
        // The tag identifies the bound pack, so a late download skips this holder once it shows
        // another pack.
        holderItem.itemView.setTag(pack);
        holderItem.packName.setText(pack.realmGet$name());
        holderItem.publisherLabel.setText(pack.getPublisher());
        // A non-empty pack colour tints the card background, and a null or empty one falls back to
        // #F2F2F2; setting it on every bind clears a recycled card's previous tint.
        if (pack.realmGet$color() != null && !pack.realmGet$color().equals(""))
            holderItem.backgroundItem.getBackground().setColorFilter(Color.parseColor(pack.realmGet$color()), PorterDuff.Mode.MULTIPLY);
        else
            holderItem.backgroundItem.getBackground().setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.MULTIPLY);


        // Worked example with screenWidth 1080 and dpToPx(60) giving 180: format 2 gives 900 / 1.9
        // ≈ 473.7, so a card 473 px wide with content height; other formats double that to ≈ 947.4
        // px wide and set the height to 947.4 / 1.5 ≈ 631 px.
        double size = 0;
        if (category.realmGet$format() == 2) {
            size = ((screenWidth - AppUtils.dpToPx(60)) / 1.9);
            holderItem.itemContainer.getLayoutParams().height =  LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            size = ((screenWidth - AppUtils.dpToPx(60)) / 1.9) * 2;
            holderItem.itemContainer.getLayoutParams().height = (int) (size / 1.5);
        }
        // The last card also gets 20dp of right padding, and its width grows by the same 20dp, so
        // its content area matches the other cards.
        if (position == category.realmGet$sticker_packs().realmGet$packs().size() - 1) {
            holderItem.itemContainer.setPadding(AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20), 0);
            holderItem.itemContainer.getLayoutParams().width = (int) size + AppUtils.dpToPx(20);
        } else {
            holderItem.itemContainer.setPadding(AppUtils.dpToPx(20), 0, 0, 0);
            holderItem.itemContainer.getLayoutParams().width = (int) size;
        }

        // Handler bound to the binding thread's looper, used to run the re-download after a failed
        // cache load.
        final Handler handler = new Handler();
        if (pack.realmGet$hqTrayImageFile() == null)
            //if there is no cached image of tray image, we load it from network
            loadTrayImage(pack, holderItem);
        else
            //getting the tray image from the cache using glide
            //if loading fails, the tray image is downloaded again
            Glide.with(context)
                .load(StickerCache.getCacheFile(pack.realmGet$identifier(), pack.realmGet$hqTrayImageFile()))
                .placeholder(R.drawable.placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The re-download is posted through handler rather than called inside
                        // Glide's callback.
                        handler.post(() -> {
                            loadTrayImage(pack,holderItem);
                        });
                        // Returning false lets Glide continue its own failure handling for the
                        // target.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(holderItem.trayIcon);

    }

    @Override
    public ExplorePackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // viewType 0 is returned only for format 2 categories.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.pack_item_explore2, parent, false);
        } else {
            view = inflater.inflate(R.layout.pack_item_explore3, parent, false);
        }
        return new ExplorePackViewHolder(view);
    }

}
