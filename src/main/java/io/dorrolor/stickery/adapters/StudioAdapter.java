/*
 * Shows a list of StudioItem entries, one submenu_item row each, and reports a tap on a row's
 * container to the StudioItemListener with that row's item. Binding looks up the item's image by
 * name among the app's drawable resources, shows a spacer for shape items that have no color, and
 * shows a premium badge on pro items while the user is not pro.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.Utils.AppUtils;

import java.util.ArrayList;

public class StudioAdapter extends RecyclerView.Adapter<StudioAdapter.StudioItemHolder>{


    Context context;
    ArrayList<StudioItem> items;
    LayoutInflater inflater;
    StudioItemListener listener;

    public StudioAdapter(Context context, ArrayList<StudioItem> items, StudioItemListener listener){
        super();

        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface StudioItemListener{
        void onItemClicked(StudioItem item);
    }


    public class StudioItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameView;
        ImageView imageView;
        LinearLayout containerLayout;
        View forcedWidthView;
        ImageView premiumIconView;

        StudioItemHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.item_name);
            imageView = view.findViewById(R.id.item_image);
            containerLayout = view.findViewById(R.id.item_container);
            forcedWidthView = view.findViewById(R.id.forced_width);
            premiumIconView = view.findViewById(R.id.premium_icon);

            // Only the container reacts to taps, not the whole row view.
            containerLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The item is read at the holder's current adapter position at the moment of the
                // tap.
                listener.onItemClicked(items.get(getAdapterPosition()));
            }
        }
    }


    @Override
    public void onBindViewHolder(StudioItemHolder holder, int position) {
        StudioItem item = items.get(position);

        holder.nameView.setText(item.item_name);
        // Reset on every bind because holders are recycled; only items with a shape image and no
        // color make it visible again.
        holder.forcedWidthView.setVisibility(View.GONE);
        // getIdentifier returns 0 when no drawable has that name.
        holder.imageView.setImageResource(context.getResources().getIdentifier(item.item_image, "drawable", context.getApplicationInfo().packageName));

        if (item.color != null) {
            holder.imageView.setAlpha(1f);
        }
        else if (item.shape_image_name != null) {
            holder.forcedWidthView.setVisibility(View.VISIBLE);
        }


        // The else branch hides the badge again, which recycled holders need after showing a pro
        // item.
        if(item.isPro && !AppUtils.isPro()){
            holder.premiumIconView.setVisibility(View.VISIBLE);
        }
        else{
            holder.premiumIconView.setVisibility(View.GONE);
        }
    }

    @Override
    public StudioItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.submenu_item, parent, false);
        return new StudioItemHolder(view);

    }

}
