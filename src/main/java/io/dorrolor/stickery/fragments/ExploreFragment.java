/*
 * Lists sticker-pack categories from the local Realm database and keeps them in sync with the
 * sticker API. On view creation displayPacks finds no categories yet and starts fetchCategories;
 * both callbacks then reload the sorted local categories and show either the empty view or the
 * adapter. A successful fetch upserts each category, then deletes local categories and unowned
 * packs that the server no longer lists. Tapping a pack opens its detail screen at once when the
 * stored copy is current, or fetches and stores it first. The forceReload flag ties a manual
 * reload to dismissing its progress dialog.
 */
package io.dorrolor.stickery.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Activities.DetailPackActivity;
import io.dorrolor.stickery.Activities.HomeActivity;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.adapters.ExploreAdapter;
import io.dorrolor.stickery.c.ApiClients;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.Utils.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExploreFragment extends Fragment {

    private RecyclerView packsView;
    private ExploreAdapter adapter;
    private Button reloadButton;
    private LinearLayout emptyView;
    private TextView loadingLabel;

    /**
     * Host activity whose realm backs every query and transaction here, and which is told when a
     * shared pack can be retried or has failed.
     */
    private HomeActivity activity;

    /**
     * Null until the first load; onResume checks it to decide whether a shared pack can be opened.
     */
    private List<Category> categories;
    /**
     * Set only by onReloadClicked; whichever fetch callback runs dismisses the progress dialog and
     * clears it.
     */
    private boolean forceReload = false;

    private void loadLocalCategories() {
        categories = StickerCatalog.findSortedCategories(activity.realm);
        // Empty local data after a fetch means there is nothing to show, so the shared-pack
        // request is reported as failed and not retried.
        if (categories == null || categories.size() == 0) {
            loadingLabel.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            activity.onSharedPackError();
            return;
        }
        emptyView.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);
        // categories is non-empty here, so displayPacks builds the adapter and does not fetch
        // again; loading and fetching cannot loop.
        displayPacks();
    }

    private void displayPacks() {
        // Skipped once the fragment is detached, because the adapter needs the activity as its
        // Context.
        if (getActivity() != null) {
            if (categories == null || categories.size() == 0) {
                fetchCategories();
            } else {
                adapter = new ExploreAdapter(getActivity(), categories, activity.realm, this::onPackClicked);
                packsView.setAdapter(adapter);
                // With categories in place, a pending shared pack can now be looked up.
                activity.retryOpenSharedPack();
            }
        }
    }

    private void fetchCategories() {
        ApiClients.getStickerApi().getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                // On a network failure the screen falls back to whatever is already stored.
                loadLocalCategories();
                if (forceReload) {
                    DialogHelper.dismissProgressDialog();
                    forceReload = false;
                }
            }

            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                if (response.body() != null) {
                    for (Category fetchedCategory : response.body()) {
                        Category localCategory = StickerCatalog.findCategoryById(activity.realm, fetchedCategory.realmGet$id());
                        // Each category gets its own transaction, keyed by id: an existing row is
                        // updated, otherwise a row is created with that id and then filled from
                        // the fetched object.
                        activity.realm.beginTransaction();
                        if (localCategory != null) {
                            localCategory.updateFromObject(activity.realm, fetchedCategory);
                        } else {
                            activity.realm.createObject(Category.class, fetchedCategory.realmGet$id()).updateFromObject(activity.realm, fetchedCategory);
                        }
                        activity.realm.commitTransaction();
                    }
                    // Runs only when there is a body; a null body, for example from an error
                    // status, leaves the stored data untouched.
                    removeStaleEntries(response.body());

                }
                // Runs whether or not the body was usable, so the view always refreshes from the
                // database.
                loadLocalCategories();
                if (forceReload) {
                    DialogHelper.dismissProgressDialog();
                    forceReload = false;
                }
            }
        });
    }

    private void fetchPackAndOpen(StickerPack pack) {

        // The loading dialog stays until one of the callbacks below dismisses it.
        DialogHelper.showLoadingDialog(getActivity(), "");

        ApiClients.getStickerApi().getStickerPack(pack.realmGet$id()).enqueue(new Callback<StickerPack>() {
            @Override
            public void onFailure(Call<StickerPack> call, Throwable t) {
                // showCloseDialog dismisses the progress dialog first. The activity's resources
                // are used, since the fragment may have left it by now.
                DialogHelper.showCloseDialog(activity, activity.getResources().getString(R.string.no_internet));
            }

            @Override
            public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {

                DialogHelper.dismissProgressDialog();
                // Once the fragment has left its activity, the pack is neither stored nor opened.
                if (!isAdded()) return;

                if (response.body() != null) {

                    StickerPack fetchedPack = response.body();
                    // Stored packs are matched by identifier, not by id, and a new row uses the
                    // identifier as its key.
                    StickerPack localPack = StickerCatalog.findStickerPackByIdentifier(activity.realm, fetchedPack.realmGet$identifier());

                    activity.realm.beginTransaction();
                    if (localPack != null) {
                        localPack.updateFromObject(activity.realm, fetchedPack);
                    } else {
                        activity.realm.createObject(StickerPack.class, fetchedPack.realmGet$identifier()).updateFromObject(activity.realm, fetchedPack);
                    }
                    activity.realm.commitTransaction();

                    // Opens with the fetched pack's identifier, which matches the row just
                    // written.
                    openPackDetail(fetchedPack);
                } else {
                    // A response without a body shows an error dialog instead of opening anything.
                    DialogHelper.showCloseDialog(activity, getResources().getString(R.string.error_loading_pack));
                }
            }
        });
    }

    private void openPackDetail(StickerPack pack) {
        Intent intent = new Intent(getActivity(), DetailPackActivity.class);
        // Same extra key as OwnPacksFragment uses to open the detail screen.
        intent.putExtra("stickerPackId", pack.realmGet$identifier());
        startActivity(intent);
    }

    private void onPackClicked(StickerPack pack) {
        // Equal server and local timestamps mean the stored copy is current; any difference
        // triggers a refetch before opening.
        if (pack.realmGet$updated_at().equals(pack.realmGet$updated_at_local())) {
            openPackDetail(pack);
        } else {
            fetchPackAndOpen(pack);
        }
    }

    private void onReloadClicked(View v) {
        // Set before the fetch so the callbacks know to dismiss the dialog shown here.
        forceReload = true;
        DialogHelper.showLoadingDialog(activity, "");
        fetchCategories();
    }

    /**
     * Deletes local categories whose id is absent from freshCategories, and unowned packs whose id
     * appears in none of the fetched pack lists.
     */
    private void removeStaleEntries(List<Category> freshCategories) {

        ArrayList<Integer> categoryIds = new ArrayList<>();
        // Example: fetched categories 1 and 2 list packs 10 and 11; a local category 3 is deleted,
        // and an unowned pack 12 is cascade-deleted.
        ArrayList<Integer> packsIds = new ArrayList<>();

        for (Category fetchedCategory : freshCategories) {
            categoryIds.add(fetchedCategory.realmGet$id());
            for (StickerPack fetchedPack : fetchedCategory.realmGet$sticker_packs().realmGet$packs()) {
                packsIds.add(fetchedPack.realmGet$id());
            }
        }

        List<Category> currentCategories = StickerCatalog.findSortedCategories(activity.realm);
        activity.realm.beginTransaction();
        for (Category localCategory : currentCategories) {
            if (!categoryIds.contains(localCategory.realmGet$id())) {
                localCategory.deleteFromRealm();
            }
        }
        activity.realm.commitTransaction();

        // Only packs returned by findUnownedPacks are considered for deletion.
        List<StickerPack> localPacks = StickerCatalog.findUnownedPacks(activity.realm);
        activity.realm.beginTransaction();
        for (StickerPack localPack : localPacks) {
            if (!packsIds.contains(localPack.realmGet$id())) {
                localPack.cascadeDelete();
            }
        }
        activity.realm.commitTransaction();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_explore, container, false);

        // The cast requires the host to be HomeActivity.
        activity = (HomeActivity) getActivity();

        reloadButton = root.findViewById(R.id.reload_packs);
        emptyView = root.findViewById(R.id.no_sticker_packs);
        loadingLabel = root.findViewById(R.id.loadingPacks);
        packsView = root.findViewById(R.id.exploreParentRecyplerView);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        packsView.setLayoutManager(manager);

        // When categories is still null, as on first creation, this starts a fetch; otherwise it
        // rebuilds the adapter from the kept list.
        displayPacks();

        reloadButton.setOnClickListener(this::onReloadClicked);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries only after categories have loaded; before that, the loading path makes the call
        // itself.
        if (categories != null && categories.size() > 0) {
            activity.retryOpenSharedPack();
        }
    }

}
