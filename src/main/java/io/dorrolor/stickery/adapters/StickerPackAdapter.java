/*
 * Feeds a RecyclerView with one header row followed by one row per sticker of a pack. Row 0 is an
 * artist header when an artist is given, otherwise a pack header with the pack name and publisher.
 * Rows from 1 on show the sticker at index position - 1. A sticker image comes from one of three
 * places: a remote URL that is downloaded, written to the pack's cache folder by StickerCache and
 * recorded in Realm; a cache file already named on the sticker, loaded with Glide; or Base64 data
 * stored on the sticker. The artist photo takes the same download-then-cache route under
 * "artists". Taps decode the sticker's bitmap and pass it to the StickerListener, which also
 * receives the artist header's measured height.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;

import okhttp3.ResponseBody;

import io.dorrolor.stickery.Models.Artist;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.Views.CircleImageView;
import io.dorrolor.stickery.c.ApiClients;
import io.realm.Realm;

import java.io.File;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerPackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sticker rows only; the header takes position 0, so every lookup subtracts one from the
     * adapter position.
     */
    private List<Sticker> stickers;
    private LayoutInflater inflater;
    private StickerListener listener;
    private StickerPack pack;
    private Artist artist;
    /**
     * Used for the write transactions that record downloaded file names; those transactions run
     * inside runnables posted to the main looper.
     */
    private Realm realm;
    private Context context;
    /**
     * Read only when binding the own-pack header, where true hides its extra-space view.
     */
    private boolean hideExtraSpace;

    /**
     * Same as the full constructor with hideExtraSpace set to false.
     */
    public StickerPackAdapter(Context context, List<Sticker> stickers, StickerPack pack, Artist artist, Realm realm, StickerListener listener) {
        this(context, stickers, pack, artist, realm, false, listener);
    }

    public StickerPackAdapter(Context context, List<Sticker> stickers, StickerPack pack, Artist artist, Realm realm, boolean hideExtraSpace, StickerListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.stickers = stickers;
        this.listener = listener;
        this.pack = pack;
        this.artist = artist;
        this.realm = realm;
        this.context = context;
        this.hideExtraSpace = hideExtraSpace;
    }

    /**
     * One listener shared by every social icon; each icon carries its own URL in its tag.
     */
    private View.OnClickListener linkClickListener = this::openLink;

    /**
     * Builds a VIEW intent from the tapped view's tag; any exception, for instance when no app can
     * open the parsed URI, is turned into a short "invalid link" toast.
     */
    private void openLink(View v) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(v.getTag())));
            this.context.startActivity(browserIntent);
        } catch (Exception e) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.the_link_is_invalid), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty sticker list still shows one row; five stickers
        // give six rows.
        return stickers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the own-pack header, 1 the artist header and 2 a sticker; onCreateViewHolder
        // relies on these same numbers.
        if (position == 0) {
            if (artist != null)
                return 1;
            return 0;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StickerHolder) {
            // Position 3, for example, shows stickers.get(2).
            Sticker sticker = stickers.get(position - 1);
            // The holder remembers the sticker it shows, so a download that ends after the holder
            // was rebound leaves it alone.
            holder.itemView.setTag(sticker);

            // Tray-icon stickers get the stroked rounded background, all others the plain one.
            if (sticker.realmGet$is_tray_icon())
                ((StickerHolder) holder).stickerBackgroundView.setBackground(context.getDrawable(R.drawable.rounded_15_stroke));
            else
                ((StickerHolder) holder).stickerBackgroundView.setBackground(context.getDrawable(R.drawable.rounded_15));


            // A download happens only while no file name is stored; once it succeeds the file name
            // is set, so later binds take the cache-file branch instead.
            if (sticker.realmGet$imageFileName() == null && sticker.realmGet$image_url() != null) { //URL

                ApiClients.getFileApi().downloadFile(sticker.realmGet$image_url()).enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The cast means the adapter must be built with an AppCompatActivity
                        // context; responses arriving while that activity is finishing are
                        // dropped.
                        if (response.body() != null && !((AppCompatActivity) context).isFinishing()) {
                            final Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                            // decodeStream yields null for data it cannot decode, in which case
                            // nothing is saved or recorded.
                            if (bmp != null) {
                                String packId = pack.realmGet$identifier();

                                // The cache file name is derived from the image URL, so the same
                                // URL maps to the same file.
                                String stickerFileName = StickerCache.buildFileName(sticker.realmGet$image_url(), null);


                                //Save to cache async, then update the UI once the file is written
                                new Thread(() -> {
                                    // The WebP write runs off the main thread; the UI and Realm
                                    // update are posted only after it returns, so a stored file
                                    // name is set only after the write call has finished.
                                    StickerCache.saveAsWebp(bmp, StickerCache.getCacheFile(packId, stickerFileName));

                                    //Update UI
                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(() -> {
                                        // Reference check against the tag set at bind time: if the
                                        // holder now shows another sticker, the bitmap is not
                                        // applied, but the Realm record is still updated.
                                        if (holder.itemView.getTag() == sticker)
                                            ((StickerHolder) holder).stickerImageView.setImageBitmap(bmp);

                                        // The sticker's file name and the pack's data version
                                        // change in one transaction, so they are committed
                                        // together.
                                        realm.beginTransaction();
                                        sticker.realmSet$imageFileName(stickerFileName);

                                        pack.updateDataVersion();

                                        realm.commitTransaction();
                                    });
                                }).start();
                            }
                        }
                    }

                    // Failures are ignored; the file name stays null, so the next bind of this
                    // sticker starts the download again.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            } else if (sticker.realmGet$imageFileName() != null) { //Cache file exists

                // Same path the download branch writes to: the pack identifier plus the stored
                // file name.
                File cacheFile = StickerCache.getCacheFile(pack.realmGet$identifier(), sticker.realmGet$imageFileName());

                Glide.with(context)
                        .load(cacheFile)
                        .placeholder(R.drawable.placeholder_center)
                        .into(((StickerHolder) holder).stickerImageView);
            } else if (sticker.realmGet$image_data() != null) { //Local sticker image (Base64)
                // Base64 stickers are decoded synchronously on the main thread during binding.
                byte[] decodedString = Base64.decode(sticker.realmGet$image_data(), Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ((StickerHolder) holder).stickerImageView.setImageBitmap(decodedBitmap);
            }
        } else if (holder instanceof OwnPackHeaderHolder) {
            OwnPackHeaderHolder h = (OwnPackHeaderHolder) holder;

            h.packNameView.setText(pack.realmGet$name());
            // The publisher is inserted into the localized "by author" format string.
            h.floatingLabelView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.by_author_s), pack.getPublisher()));

            if (hideExtraSpace) {
                h.extraSpaceView.setVisibility(View.GONE);
            }
        } else if (holder instanceof ArtistHeaderHolder) {

            ArtistHeaderHolder h = (ArtistHeaderHolder) holder;

            h.packNameView.setText(pack.realmGet$name());

            h.artistNameView.setText(artist.realmGet$name());
            h.artistTitleView.setText(artist.realmGet$title());
            h.artistDescView.setText(artist.realmGet$description());

            // No stored photo file yet, so the artist image is downloaded from its URL.
            if (artist.realmGet$image_file_name() == null) {

                ApiClients.getFileApi().downloadFile(artist.realmGet$image_url()).enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null && !((AppCompatActivity) context).isFinishing()) {
                            final Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
                            if (bmp != null) {


                                String name = StickerCache.buildFileName(artist.realmGet$image_url(), null);


                                //Save to cache async, then update the UI once the file is written
                                new Thread(() -> {
                                    // Saved under "artists", the same folder key the else branch
                                    // passes to getCacheFile when reading the photo back.
                                    StickerCache.saveWebpToDir(bmp, "artists", name);

                                    //Update UI
                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(() -> {
                                        h.profileImageView.setImageBitmap(bmp);

                                        // Records the photo's file name so later binds load it
                                        // from cache with Glide instead of downloading again.
                                        realm.beginTransaction();
                                        artist.realmSet$image_file_name(name);

                                        pack.updateDataVersion();

                                        realm.commitTransaction();
                                    });
                                }).start();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });

            } else {
                Glide.with(context)
                        .load(StickerCache.getCacheFile("artists", artist.realmGet$image_file_name()))
                        .placeholder(R.drawable.placeholder_center)
                        .into(h.profileImageView);
            }

            // The layout listener removes itself on the first layout pass, so it reports the
            // header height once per bind, after the header has been measured.
            if (listener != null)
                h.headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        h.headerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        listener.onHeaderHeightChanged(h.headerContainer.getHeight());
                    }
                });


            // Icons are built only while the layout is empty, so rebinding a holder that already
            // has icons does not add duplicates. Each non-null, non-empty network value adds one
            // icon tagged with its URL, and the order of these checks is the order the icons
            // appear.
            if (h.socialLinksLayout.getChildCount() == 0) {
                if (artist.realmGet$website() != null && !artist.realmGet$website().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.website));
                    imageView.setTag(artist.realmGet$website());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$dribbble() != null && !artist.realmGet$dribbble().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.dribbble));
                    imageView.setTag(artist.realmGet$dribbble());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$behance() != null && !artist.realmGet$behance().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.behance));
                    imageView.setTag(artist.realmGet$behance());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$instagram() != null && !artist.realmGet$instagram().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.insta));
                    imageView.setTag(artist.realmGet$instagram());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$twitter() != null && !artist.realmGet$twitter().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.twitter));
                    imageView.setTag(artist.realmGet$twitter());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$facebook() != null && !artist.realmGet$facebook().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.facebook));
                    imageView.setTag(artist.realmGet$facebook());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$tumblr() != null && !artist.realmGet$tumblr().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.tumbrl));
                    imageView.setTag(artist.realmGet$tumblr());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$linkedin() != null && !artist.realmGet$linkedin().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.linkedin));
                    imageView.setTag(artist.realmGet$linkedin());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
                if (artist.realmGet$creative_market() != null && !artist.realmGet$creative_market().equals("")) {
                    View socialView = LayoutInflater.from(context).inflate(R.layout.social_network_item, null);
                    ImageView imageView = socialView.findViewById(R.id.social_item);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.creative));
                    imageView.setTag(artist.realmGet$creative_market());
                    imageView.setOnClickListener(linkClickListener);
                    h.socialLinksLayout.addView(socialView);
                }
            }
        }
    }

    /**
     * Inflates the layout for the view type returned by getItemViewType; any type other than 0 or
     * 1 gets a sticker row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.header_ownpack, parent, false);
            return new OwnPackHeaderHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.header_artist_pack, parent, false);
            return new ArtistHeaderHolder(view);
        } else {
            View view = inflater.inflate(R.layout.sticker_item, parent, false);
            return new StickerHolder(view);
        }
    }

    /**
     * Holds one sticker row; the whole item view is clickable.
     */
    public class StickerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView stickerImageView;
        RelativeLayout stickerBackgroundView;

        StickerHolder(View itemView) {
            super(itemView);

            stickerImageView = itemView.findViewById(R.id.stickerImage);
            stickerBackgroundView = itemView.findViewById(R.id.stickerBackground);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Unlike onBindViewHolder, Base64 data is tried before the cache file here.
            Sticker sticker = stickers.get(getAdapterPosition() - 1);


            Bitmap bitmap = null;

            if (sticker.realmGet$image_data() != null) { //Local sticker
                byte[] decodedString = Base64.decode(sticker.realmGet$image_data(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } else if (sticker.realmGet$imageFileName() != null) { //Cache file exists
                File cacheFile = StickerCache.getCacheFile(pack.realmGet$identifier(), sticker.realmGet$imageFileName());
                // decodeFile returns null when the file is missing or cannot be decoded.
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }

            // A sticker known only by its URL and not yet downloaded has no bitmap, so the tap is
            // ignored.
            if (listener != null && bitmap != null)
                listener.onStickerClicked(stickers.get(getAdapterPosition() - 1), bitmap);

        }
    }


    /**
     * Views of the artist header; socialLinksLayout keeps its icons across rebinds, which the
     * child-count check in binding depends on.
     */
    public class ArtistHeaderHolder extends RecyclerView.ViewHolder {

        TextView packNameView, artistNameView, artistTitleView, artistDescView;
        FlexboxLayout socialLinksLayout;
        CircleImageView profileImageView;
        LinearLayout headerContainer;

        ArtistHeaderHolder(View itemView) {
            super(itemView);

            packNameView = itemView.findViewById(R.id.packName);

            artistNameView = itemView.findViewById(R.id.artistName);
            artistTitleView = itemView.findViewById(R.id.artistTitle);
            artistDescView = itemView.findViewById(R.id.artistDesc);

            socialLinksLayout = itemView.findViewById(R.id.socialFlex);

            profileImageView = itemView.findViewById(R.id.profileImage);

            headerContainer = itemView.findViewById(R.id.headerContainer);
        }
    }

    /**
     * Views of the pack header shown when no artist is set.
     */
    public class OwnPackHeaderHolder extends RecyclerView.ViewHolder {

        TextView packNameView, floatingLabelView;
        View extraSpaceView;

        OwnPackHeaderHolder(View itemView) {
            super(itemView);

            packNameView = itemView.findViewById(R.id.packName);
            floatingLabelView = itemView.findViewById(R.id.floatingBarLabelLeft);
            extraSpaceView = itemView.findViewById(R.id.extraSpace);
        }
    }

    /**
     * Callbacks to the host: a tapped sticker with its decoded bitmap, and the artist header's
     * height in pixels after layout.
     */
    public interface StickerListener {
        void onStickerClicked(Sticker sticker, Bitmap definitiveBitmap);

        void onHeaderHeightChanged(int newPxHeight);
    }
}
