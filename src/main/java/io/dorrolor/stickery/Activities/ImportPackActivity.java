package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.adapters.StickerPackAdapter;
import io.dorrolor.stickery.c.ApiClients;
import io.dorrolor.stickery.c.StickerCatalog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a pack shared by another user (its name, author and stickers from the embedded images)
 * and imports it as an own pack under the shared pack's identifier.
 */
public class ImportPackActivity extends PurchaseActivity {
    private RecyclerView stickersRecycler;
    private View importButton;
    private StickerPack sharedPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_pack);

        stickersRecycler = findViewById(R.id.stickersList);
        // The header row spans the three sticker columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        stickersRecycler.setLayoutManager(layoutManager);

        importButton = findViewById(R.id.importButton);
        importButton.setOnClickListener(this::onImportClick);

        // The share id comes from the launching intent's "share_id" extra and goes to the request
        // as it is.
        loadSharedPack(getIntent().getStringExtra("share_id"));
    }

    private void loadSharedPack(String shareId) {
        DialogHelper.showLoadingDialog(this, "");
        ApiClients.getStickerApi().getSharedPack(shareId).enqueue(new Callback<StickerPack>() {
            @Override
            public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {
                // Views and dialogs are touched only inside runOnUiThread.
                runOnUiThread(() -> {
                    DialogHelper.dismissProgressDialog();
                    // A null body (an unknown share id) shows the error and leaves nothing to
                    // import.
                    if (response.body() == null) {
                        DialogHelper.showCloseDialog(ImportPackActivity.this, getString(R.string.error_loading_pack));
                        return;
                    }
                    sharedPack = response.body();
                    // The shared pack is only displayed here. Nothing is written to realm until
                    // the import button is pressed.
                    stickersRecycler.setAdapter(new StickerPackAdapter(ImportPackActivity.this, sharedPack.realmGet$stickers(), sharedPack, null, realm, true, null));
                    // The button is shown only once sharedPack is set, and onImportClick reads
                    // sharedPack without a null check.
                    importButton.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onFailure(Call<StickerPack> call, Throwable t) {
                runOnUiThread(() -> DialogHelper.showCloseDialog(ImportPackActivity.this, getString(R.string.no_internet)));
            }
        });
    }

    /**
     * The own pack keeps the shared identifier, so importing the same link again refills the pack
     * instead of adding a second one.
     */
    private void onImportClick(View v) {
        // The lookup runs before the transaction opens. A pack already stored under the shared
        // identifier is updated in place.
        StickerPack ownPack = StickerCatalog.findStickerPackByIdentifier(realm, sharedPack.realmGet$identifier());
        realm.beginTransaction();
        // createObject takes the identifier as the primary key, so a new own pack keeps the shared
        // identifier.
        if (ownPack == null)
            ownPack = realm.createObject(StickerPack.class, sharedPack.realmGet$identifier());
        ownPack.updateFromImported(realm, sharedPack);
        // The commit comes before the detail screen opens, since that screen looks the pack up by
        // stickerPackId.
        realm.commitTransaction();

        Intent intent = new Intent(this, DetailPackActivity.class);
        intent.putExtra("stickerPackId", ownPack.realmGet$identifier());
        startActivity(intent);
        // Finishing drops this screen, so back from the detail screen does not return to the
        // import.
        finish();
    }
}
