/*
 * Lists the user's own sticker packs in a two-column grid, under a floating bar that shows the
 * pack count and a create button. onResume reloads the owned packs from Realm each time the
 * fragment returns, so newly added packs show up. Scrolling moves the floating bar up with the
 * list until it reaches the top, then pins it there and switches its background through a
 * TransitionDrawable. A pack created in FormPackActivity sends back its id, and that pack's detail
 * screen opens. A dismissible promo button stays hidden through a stored flag.
 */
package io.dorrolor.stickery.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.FormPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.adapters.PackListAdapter;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.Utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OwnPacksFragment extends Fragment {

    private PackListAdapter packsAdapter;
    private TextView countLabel;
    private TextView emptyLabel;
    private RecyclerView packsList;
    private RelativeLayout floatingBar;
    private HomeActivity activity;
    private TransitionDrawable floatingBarTransition;
    private Button createButton;

    /**
     * Filled in onResume, not at creation.
     */
    private List<StickerPack> packs = new ArrayList<>();

    /**
     * 0 means the position has not been captured yet; the first scroll records where the bar was
     * laid out.
     */
    private float barStartY = 0;
    /**
     * Tracks the background state so startTransition and reverseTransition each run only once per
     * change.
     */
    private boolean barVisible = true;
    /**
     * The bar's top margin from its layout params, used as the scroll distance over which the bar
     * follows the list.
     */
    private int topMargin = 0;

    private void showFloatingBar() {
        if (!barVisible) {
            barVisible = true;
            // Reverses to the first background layer over 200 ms; startTransition below moves to
            // the second.
            floatingBarTransition.reverseTransition(200);
        }
    }

    private void hideFloatingBar() {
        if (barVisible) {
            barVisible = false;
            floatingBarTransition.startTransition(200);
        }
    }

    private void openInstagram() {
        Uri uri = Uri.parse("http://telegram.dog/sample_channel");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Limits the intent to one app package; if starting it fails, the catch retries without
        // the package.
        instagramIntent.setPackage("com.instagram.android");

        try {
            startActivity(instagramIntent);
        } catch (Exception e) {
            // If no app handles the uri at all, nothing happens.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e2) {
            }
        }
    }

    private void openPackDetail(String identifier) {
        Intent intent = new Intent(getActivity(), DetailPackActivity.class);
        intent.putExtra("stickerPackId", identifier);
        startActivity(intent);
    }

    private void onPackClicked(StickerPack pack) {
        openPackDetail(pack.realmGet$identifier());
    }

    private void onCreateClicked(View v) {
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(new Intent(getActivity(), FormPackActivity.class), 1);
    }

    private void onInstagramClicked(View v) {
        openInstagram();
    }

    private void setupScrollListener() {
        packsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (barStartY == 0) {
                    barStartY = floatingBar.getY();
                }

                // Example: topMargin 100 and barStartY 100 with offset 40 give Y 60; once the
                // offset reaches 100, the bar is pinned at 0.
                if (recyclerView.computeVerticalScrollOffset() < topMargin) {
                    floatingBar.setY(barStartY - recyclerView.computeVerticalScrollOffset());
                    showFloatingBar();
                } else {
                    floatingBar.setY(0);
                    hideFloatingBar();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results without data, are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            openPackDetail(data.getStringExtra("packId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_own_packs, container, false);

        activity = (HomeActivity) getActivity();

        countLabel = root.findViewById(R.id.floatingBarLabelLeft);
        emptyLabel = root.findViewById(R.id.noStickerPacksLabel);
        packsList = root.findViewById(R.id.packsList);
        floatingBar = root.findViewById(R.id.floatingBar);
        createButton = root.findViewById(R.id.floatingBarButtonRight);
        LinearLayout instaButton = root.findViewById(R.id.showInstagram);

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 spans the full row
                if (packsAdapter.getItemViewType(position) != 0) {
                    return 1;
                }
                return 2;
            }
        });
        packsList.setLayoutManager(mLayoutManager);

        setupScrollListener();

        packsAdapter = new PackListAdapter(getActivity(), packs, this::onPackClicked);
        packsList.setAdapter(packsAdapter);

        // The cast requires the bar's background to be a TransitionDrawable.
        floatingBarTransition = (TransitionDrawable) floatingBar.getBackground();
        topMargin = ((RelativeLayout.LayoutParams) floatingBar.getLayoutParams()).topMargin;

        createButton.setText(getResources().getString(R.string.create_pack).toUpperCase());
        createButton.setOnClickListener(this::onCreateClicked);

        // The flag is stored by the close button; when set, the button is gone and the list
        // padding becomes 10dp at the sides, 0 at the top and 20dp at the bottom.
        if (AppUtils.getBoolean(("hideInsta"))) {
            instaButton.setVisibility(View.GONE);
            packsList.setPadding(AppUtils.dpToPx(10), AppUtils.dpToPx(0), AppUtils.dpToPx(10), AppUtils.dpToPx(20));
        }

        instaButton.setOnClickListener(this::onInstagramClicked);

        root.findViewById(R.id.closeInsta).setOnClickListener((view) -> {
            // Slides the button down instead of removing it; on later views the stored flag hides
            // it from the start.
            instaButton.animate().translationY(400f).setDuration(500).start();
            AppUtils.putBoolean("hideInsta", true);
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills the same list that was handed to the adapter, then notifies the adapter.
        packs.clear();;
        packs.addAll(StickerCatalog.findOwnedPacks(activity.realm));

        packsAdapter.notifyDataSetChanged();
        // The singular is used only for exactly 1, so the label reads "1 pack", "0 packs" or "3
        // packs".
        countLabel.setText(String.format(Locale.getDefault(), "%d %s", packs.size(), packs.size() == 1 ? getResources().getString(R.string.pack) : getResources().getString(R.string.packs)));
        emptyLabel.setVisibility(packs.size() > 0 ? View.GONE : View.VISIBLE);

    }

}
