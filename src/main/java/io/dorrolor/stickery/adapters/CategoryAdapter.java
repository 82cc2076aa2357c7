/*
 * Shows one category as a header row followed by one row per sticker pack, with the header at
 * adapter position 0 so every pack row maps to pack index position - 1. onBindViewHolder tints
 * each pack card, fills in its text and shows the tray icon in one of two ways: through Glide from
 * the on-disk cache, or through loadTrayImage when no cached name is stored or the cached file
 * fails to load. loadTrayImage downloads the image, writes two cached copies on a background
 * thread and then, back on the main thread, stores their names on the pack inside a Realm
 * transaction, so a later bind takes the cache path. Taps hand the tapped pack to the
 * OnPackClickListener.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The category whose pack list is shown; its size and order are read live on every count, bind
     * and click, so its list must not change without the adapter being notified.
     */
    private Category category;
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    private Context context;
    /**
     * Realm instance used only to write cached tray file names back onto packs; those writes run
     * on the main thread, so the instance must belong to that thread.
     */
    private Realm realm;

    /**
     * Holder for the single row at position 0, carrying the category title.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout container;

        HeaderViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            container = view.findViewById(R.id.headerContainer);
        }
    }

    /**
     * Holder for a pack row; it registers itself as the click listener of its whole item view.
     */
    public class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView packName;
        TextView publisherLabel;
        ImageView trayIcon;
        RelativeLayout backgroundItem;

        PackViewHolder(View view) {
            super(view);
            this.packName = view.findViewById(R.id.packName);
            this.publisherLabel = view.findViewById(R.id.floatingBarLabelLeft);
            this.trayIcon = view.findViewById(R.id.packTrayIcon);
            this.backgroundItem = view.findViewById(R.id.backgroundItem);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() counts the header, so 1 is subtracted: a tap on position 1
            // reports pack 0. With a null listener, taps do nothing.
            if (CategoryAdapter.this.listener != null)
                CategoryAdapter.this.listener.onPackClick(category.realmGet$sticker_packs().realmGet$packs().get(getAdapterPosition() - 1));
        }
    }

    /**
     * context is later cast to AppCompatActivity in the download callback, so it must be an
     * activity of that type.
     */
    public CategoryAdapter(Context context, Category category, Realm realm, OnPackClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.category = category;
        this.listener = listener;
        this.realm = realm;
        this.context = context;
    }


    @Override
    public int getItemViewType(int position) {
        //if row is zero then make it header layout type else item layout type
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One row more than there are packs, for the header; with no packs, only the header is
        // shown.
        return category.realmGet$sticker_packs().realmGet$packs().size() + 1;
    }

    //this method loads tray image from network and saves it to the cache and appends to realm
    private void loadTrayImage(final StickerPack pack, final PackViewHolder holder) {
        // The download is asynchronous; by the time it answers, the holder may have been rebound
        // to another pack, and then its icon is left alone.
        ApiClients.getFileApi().downloadFile(pack.realmGet$hq_tray_url())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The body is decoded only if present and the activity is still running;
                        // otherwise the response is just closed below.
                        if (response.body() != null && !((AppCompatActivity)context).isFinishing()) {
                            // decodeStream returns null for data it cannot decode, and then
                            // nothing is written or stored.
                            final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                            if(bitmap != null) {

                                //create variables to be used in afterwards to update the realm and set the UI result
                                final String packId = pack.realmGet$identifier();
                                // Both names come from the same URL and differ only in suffix, so
                                // one download yields a PNG copy and a WebP copy of the same
                                // bitmap under distinct names.
                                final String trayImageFile = StickerCache.buildFileName(pack.realmGet$hq_tray_url(),"-tray");
                                final String hqTrayImageFile = StickerCache.buildFileName(pack.realmGet$hq_tray_url(),"-hq-tray");

                                // The disk writes run off the main thread, and the Realm update
                                // is posted once they are done, so the stored names always point
                                // at written files.
                                new Thread(() -> {
                                    StickerCache.savePngToDir(bitmap, packId, trayImageFile);
                                    StickerCache.saveWebpToDir(bitmap, packId, hqTrayImageFile);

                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (holder.itemView.getTag() == pack)
                                            holder.trayIcon.setImageBitmap(bitmap);
                                        // The two names and updateDataVersion are committed in one
                                        // transaction even when the icon is not applied, so this
                                        // pack takes the cached Glide path on its next bind.
                                        realm.beginTransaction();
                                        pack.realmSet$trayImageFile(trayImageFile);
                                        pack.realmSet$hqTrayImageFile(hqTrayImageFile);
                                        pack.updateDataVersion();
                                        realm.commitTransaction();
                                    });
                                }).start();
                            }
                        }
                        // The body is closed whether or not it was decoded; decodeStream has
                        // already read the stream, and the thread uses only the decoded bitmap.
                        if (response.body() != null)
                            response.body().close();
                    }
                    // Network failures are ignored: the row keeps the placeholder, and the
                    // download is tried again only on a later bind.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    }
                });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PackViewHolder) {
            // position - 1 skips the header row.
            final StickerPack pack = category.realmGet$sticker_packs().realmGet$packs().get(position - 1);
            if (pack != null) {

                // A non-empty pack colour is multiplied onto the card background, and a null or
                // empty one falls back to the light grey #F2F2F2; setting the filter on every bind
                // keeps a recycled card from showing the previous pack's colour.
                if (pack.realmGet$color() != null && !pack.realmGet$color().equals(""))
                    ((PackViewHolder)holder).backgroundItem.getBackground().setColorFilter(Color.parseColor(pack.realmGet$color()), PorterDuff.Mode.MULTIPLY);
                else
                    ((PackViewHolder)holder).backgroundItem.getBackground().setColorFilter(Color.parseColor("#F2F2F2"), PorterDuff.Mode.MULTIPLY);

                final PackViewHolder holderItem = ((PackViewHolder)holder);
                // The tag marks which pack this holder currently shows; loadTrayImage compares
                // against it by identity before setting a downloaded icon.
                holderItem.itemView.setTag(pack);
                // Created on the binding thread so that a failed Glide load can post the
                // re-download back to it.
                final Handler handler = new Handler();

                // Reset first so a recycled row shows the placeholder, not the previous pack's
                // icon, while the new image loads.
                holderItem.trayIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.placeholder));
                holderItem.packName.setText(pack.realmGet$name());
                holderItem.publisherLabel.setText(pack.getPublisher());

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
                            // The re-download is posted through handler to run on the binding
                            // thread rather than inside Glide's callback.
                            handler.post(() -> {
                                loadTrayImage(pack,holderItem);
                            });
                            // Returning false lets Glide go on with its own failure handling for
                            // the target.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false leaves setting the drawable on the ImageView to
                            // Glide.
                            return false;
                        }
                    }).into(holderItem.trayIcon);
            }
        }
        else if(holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.title.setText(category.realmGet$name());
            // Padding is applied in code on every bind: 10dp at the sides and bottom, 20dp at the
            // top.
            headerHolder.container.setPadding(AppUtils.dpToPx(10),AppUtils.dpToPx(20),AppUtils.dpToPx(10), AppUtils.dpToPx(10));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 comes from getItemViewType for position 0 only.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.header_category, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.pack_item, parent, false);
            return new PackViewHolder(view);
        }
    }

}
