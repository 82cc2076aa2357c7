/*
 * Lists categories vertically, with each row holding its own nested RecyclerView of that
 * category's packs. A category with format 1 gets a two-column grid driven by CategoryAdapter,
 * whose header spans the full width; any other format gets a titled horizontal list driven by
 * ExplorePacksAdapter. The click listener and Realm passed in are handed unchanged to every nested
 * adapter.
 */
package io.dorrolor.stickery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Utils.RecyclerHelper;
import io.realm.Realm;

import java.util.List;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Category> categories;
    private LayoutInflater inflater;
    private OnPackClickListener listener;
    private Context context;
    private Realm realm;

    /**
     * Holder for format 1 rows; the title comes from the nested CategoryAdapter's header, so only
     * the inner list is held here.
     */
    public class ExploreRecyclerViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recycler;

        ExploreRecyclerViewHolder(View view) {
            super(view);
            this.recycler = view.findViewById(R.id.exploreRecycler1);
        }
    }

    /**
     * Holder for every other format, with the category name shown above the inner list.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        RecyclerView recycler;

        CategoryViewHolder(View view) {
            super(view);
            this.categoryName = view.findViewById(R.id.categoryName);
            this.recycler = view.findViewById(R.id.exploreRecycler1);
        }
    }

    public ExploreAdapter(Context context, List<Category> categories, Realm realm, OnPackClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.categories = categories;
        this.context = context;
        this.listener = listener;
        this.realm = realm;
    }


    @Override
    public int getItemViewType(int position) {
        // Format 1 maps to view type 0 and any other value to 1; onBindViewHolder repeats the same
        // test, which keeps its holder casts matching the holder created for that type.
        return categories.get(position).realmGet$format() == 1 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Category category = categories.get(position);
        if (category.realmGet$format() == 1) {
            // A new adapter and layout manager are built on each bind, so a recycled row shows the
            // new category rather than the old one.
            final CategoryAdapter categoryAdapter = new CategoryAdapter(context, category, realm, listener);
            GridLayoutManager lLayout = new GridLayoutManager(((ExploreRecyclerViewHolder)holder).recycler.getContext(),  2);
            lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // CategoryAdapter reports type 0 only for its header at position 0, which
                    // takes both of the 2 spans; each pack takes 1, so packs sit two per row.
                    return categoryAdapter.getItemViewType(position) == 0 ? 2 : 1;
                }
            });
            ((ExploreRecyclerViewHolder)holder).recycler.setLayoutManager(lLayout);
            ((ExploreRecyclerViewHolder)holder).recycler.setAdapter(categoryAdapter);
        }
        else {
            ((CategoryViewHolder)holder).categoryName.setText(category.realmGet$name());
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(((CategoryViewHolder)holder).recycler.getContext(), LinearLayoutManager.HORIZONTAL, false);
            ((CategoryViewHolder)holder).recycler.setLayoutManager(layoutManager);
            // A RecyclerHelper is attached to the horizontal list on each bind of this row.
            new RecyclerHelper().attachToRecyclerView(((CategoryViewHolder)holder).recycler);
            ExplorePacksAdapter explorePacksAdapter = new ExplorePacksAdapter(context, category, realm, listener);
            ((CategoryViewHolder)holder).recycler.setAdapter(explorePacksAdapter);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.explore_item_1, parent, false);
            return new ExploreRecyclerViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.explore_item_2_3, parent, false);
            return new CategoryViewHolder(view);
        }
    }

}
