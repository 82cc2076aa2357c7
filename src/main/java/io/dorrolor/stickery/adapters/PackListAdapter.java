/*
 * Lists the user's own packs under a fixed header row at position 0, so the pack index is the
 * adapter position - 1. Each row shows the pack name, a sticker count that uses the singular
 * string only for exactly one sticker, and, when the pack has stickers, the cached tray icon
 * loaded through Glide. Unlike the explore adapters, it reads tray images only from the cache and
 * starts no download. Taps hand the pack to the OnPackClickListener.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.bumptech.glide.Glide;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.StickerCache;

import java.util.List;
import java.util.Locale;

public class PackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<StickerPack> packs;
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    private Context context;

    /**
     * Holder for the header row, which always shows the your_sticker_packs string.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
        }
    }

    public class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView countLabel;
        ImageView trayIcon;

        PackViewHolder(View view) {
            super(view);
            this.name = view.findViewById(R.id.packName);
            this.countLabel = view.findViewById(R.id.floatingBarLabelLeft);
            this.trayIcon = view.findViewById(R.id.packTrayIcon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The header takes position 0, so a tap on position 1 reports packs.get(0); with a
            // null listener, taps are ignored.
            if (PackListAdapter.this.listener != null)
                PackListAdapter.this.listener.onPackClick(packs.get(getAdapterPosition() - 1));
        }
    }

    public PackListAdapter(Context context, List<StickerPack> packs, OnPackClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.packs = packs;
        this.listener = listener;
        this.context = context;
    }


    @Override
    public int getItemViewType(int position) {
        //if row is zero then make it header layout type else item layout type
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One more than packs.size() for the header; with an empty list, only the header remains.
        return packs.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PackViewHolder) {
            final StickerPack pack = packs.get(position - 1);
            final PackViewHolder holderItem = ((PackViewHolder)holder);
            holderItem.name.setText(pack.realmGet$name());
            // For example, 1 sticker gives "1 " followed by the R.string.sticker text, while 0 or
            // 5 use R.string.stickers; the number is formatted in the default locale.
            holderItem.countLabel.setText(String.format(Locale.getDefault(), "%d %s", pack.realmGet$stickers().size(), pack.realmGet$stickers().size() == 1 ? context.getResources().getString(R.string.sticker) : context.getResources().getString(R.string.stickers)));

            // Only packs with at least one sticker load a tray icon, from the cache file named by
            // the stored hqTrayImageFile.
            if (pack.realmGet$stickers().size() > 0) {
                Glide.with(context)
                .load(StickerCache.getCacheFile(pack.realmGet$identifier(), pack.realmGet$hqTrayImageFile()))
                .into(holderItem.trayIcon);
            }
            else {
                // Clearing the image keeps a recycled row from showing another pack's icon when
                // this pack is empty.
                holderItem.trayIcon.setImageBitmap(null);
            }
        }
        else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(context.getResources().getString(R.string.your_sticker_packs));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.header_category, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.pack_item, parent, false);
            return new PackViewHolder(view);
        }
    }

}
