/*
 * Main screen with a two-page pager, create and explore, whose scrolling drives the header colours
 * and underline; it also handles links whose last path segment is a shared pack id. onResume shows
 * a loading dialog while such a link is pending. openSharedPack asks the server about the id, then
 * opens the pack detail, first downloading and storing the pack in Realm when the local copy is
 * missing or out of date, or opens the import screen. Every ending of that flow clears the intent
 * data, so the next resume does not show the loading dialog again. Pro status changes from the
 * base class refresh the premium button.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dorrolor.stickery.R;

import app.analytics.core.Analytics;
import io.dorrolor.stickery.Models.ArtistPackAPI;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.adapters.MainPagerAdapter;
import io.dorrolor.stickery.c.ApiClients;
import io.dorrolor.stickery.c.StickerCatalog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends PurchaseActivity {
    private LinearLayout createLayout;
    private TextView createLabel;
    private TextView createSubLabel;
    /**
     * Tracks which header is highlighted, so each colour transition runs once per switch rather
     * than on every scroll callback.
     */
    private boolean createTabSelected = true;
    private LinearLayout exploreLayout;
    private TextView exploreLabel;
    private TextView exploreSubLabel;
    private TypefacedButton premiumButton;
    private ViewPager mainPager;
    private View underLine;
    private MainPagerAdapter pagerAdapter;
    /**
     * Set in onResume when a link is pending and its dialog is shown; openSharedPack reads it to
     * avoid a second dialog, and both outcomes of the first request reset it.
     */
    private boolean loadingPack = false;

    /**
     * Does nothing unless the intent carries data with a last path segment; that segment is sent
     * as the shared id and the reply picks the next screen.
     */
    private void openSharedPack() {
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {

            String sharedId = getIntent().getData().getLastPathSegment();
            if (!loadingPack) DialogHelper.showLoadingDialog(this, "");
            // Ask the server what the shared id points to
            ApiClients.getStickerApi().getSharedPackInfo(sharedId).enqueue(new Callback<ArtistPackAPI>() {
                @Override
                public void onResponse(Call<ArtistPackAPI> call, Response<ArtistPackAPI> response) {
                    loadingPack = false;
                    // Handling is posted to the UI thread because it shows dialogs, starts
                    // activities and uses this activity's Realm instance.
                    runOnUiThread(() -> {
                        ArtistPackAPI artistPack = response.body();

                        // True for a null body or an artist pack; a non-null body with is_artist
                        // false goes to the import screen with the original shared id.
                        if (artistPack == null || artistPack.is_artist) {
                            if (artistPack != null) {
                                // We have an artist available for the share id

                                // Look for a local copy of the sticker pack and check if it's synced
                                StickerPack localPack = StickerCatalog.findStickerPackById(realm, artistPack.id);
                                // Pack exists locally so we don't need to get the full info
                                if (localPack != null && localPack.realmGet$updated_at().equals(localPack.realmGet$updated_at_local())) {
                                    // Reached when the local pack's server and local update stamps
                                    // are equal; the detail then opens without a second request.
                                    openPackDetail(localPack);
                                    return;
                                }

                                // Get the full info by id
                                ApiClients.getStickerApi().getStickerPack(artistPack.id).enqueue(new Callback<StickerPack>() {
                                    @Override
                                    public void onResponse(Call<StickerPack> call, Response<StickerPack> response) {
                                        runOnUiThread(() -> {
                                            // A body from the second request is stored in one
                                            // transaction, updating the pack found by its
                                            // identifier or creating one keyed by it;
                                            // openPackDetail then reads only that identifier,
                                            // which matches the stored row.
                                            if (response.body() != null) {
                                                // Get the remote object
                                                StickerPack remotePack = response.body();
                                                // Find if we have a local copy of the sticker pack
                                                StickerPack localPack = StickerCatalog.findStickerPackByIdentifier(realm, remotePack.realmGet$identifier());
                                                // Update the local version of the data
                                                realm.beginTransaction();
                                                if (localPack != null) {
                                                    localPack.updateFromObject(realm, remotePack);
                                                } else {
                                                    StickerPack newLocalPack = realm.createObject(StickerPack.class, remotePack.realmGet$identifier());
                                                    newLocalPack.updateFromObject(realm, remotePack);
                                                }
                                                realm.commitTransaction();
                                                // Open the detail
                                                openPackDetail(remotePack);
                                            } else {
                                                DialogHelper.showCloseDialog(HomeActivity.this, getString(R.string.error_loading_pack));
                                                getIntent().setData(null);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onFailure(Call<StickerPack> call, Throwable t) {
                                        // A failed detail request clears the link and reports no
                                        // connection; loadingPack was already reset by the first
                                        // reply.
                                        getIntent().setData(null);
                                        DialogHelper.showCloseDialog(HomeActivity.this, getResources().getString(R.string.no_internet));
                                    }
                                });
                            } else {
                                // Only an error would bring us here
                                DialogHelper.showCloseDialog(HomeActivity.this, getString(R.string.error_loading_pack));
                                getIntent().setData(null);
                            }
                        } else {
                            // Not artist
                            openPackImport(sharedId);
                        }
                    });
                }

                // Total fail :(
                @Override
                public void onFailure(Call<ArtistPackAPI> call, Throwable t) {
                    // loadingPack is reset on both outcomes of the first request, so a later
                    // openSharedPack shows its own loading dialog.
                    loadingPack = false;
                    getIntent().setData(null);
                    DialogHelper.showCloseDialog(HomeActivity.this, getResources().getString(R.string.no_internet));
                }
            });
        }
    }

    /**
     * Pro users get a plain grey label with no background or padding; others get a highlighted
     * rounded button with 15dp of padding on each side.
     */
    private void updateProButton() {
        if (AppUtils.isPro()) {
            premiumButton.setTextColor(Color.parseColor("#CCCCCC"));
            premiumButton.setBackground(null);
            premiumButton.setPadding(0, 0, 0, 0);
            premiumButton.setText(R.string.pro_version);
        } else {
            premiumButton.setTextColor(Color.parseColor("#333333"));
            premiumButton.setBackground(ContextCompat.getDrawable(this, (R.drawable.rounded_10)));
            premiumButton.setBackgroundColor("#FFE65F");
            premiumButton.setPadding(AppUtils.dpToPx(15.0F), 0, AppUtils.dpToPx(15.0F), 0);
            premiumButton.setText(R.string.go_pro_button);
        }
    }

    /**
     * Both openers start the next screen, then clear the link data and dismiss the loading dialog,
     * ending the shared-link flow.
     */
    private void openPackDetail(StickerPack pack) {
        Intent intent = new Intent(this, DetailPackActivity.class);
        intent.putExtra("stickerPackId", pack.realmGet$identifier());
        startActivity(intent);
        getIntent().setData(null);
        DialogHelper.dismissProgressDialog();
    }

    private void openPackImport(String sharedId) {
        Intent intent = new Intent(this, ImportPackActivity.class);
        intent.putExtra("share_id", sharedId);
        startActivity(intent);
        getIntent().setData(null);
        DialogHelper.dismissProgressDialog();
    }

    private void onPremiumClicked(View v) {
        Intent intent = new Intent(this, ProVersionActivity.class);
        startActivity(intent);
    }

    private void onCreateTabClicked(View v) {
        // Page 0 is the create page and page 1 the explore page, matching the tab handlers and
        // onBackPressed.
        mainPager.setCurrentItem(0);
    }

    private void onExploreTabClicked(View v) {
        mainPager.setCurrentItem(1);
    }

    private void showExploreTab() {
        // The guard makes repeated calls during one scroll cheap: only the first call after a
        // switch starts the colour fades.
        if (createTabSelected) {
            createTabSelected = false;
            AppUtils.transitionTabColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), exploreLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), exploreSubLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), createLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), createSubLabel);
        }
    }

    private void showCreateTab() {
        if (!createTabSelected) {
            createTabSelected = true;
            AppUtils.transitionTabColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), createLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.gray_tab_color), getResources().getColor(R.color.stickery_blue), createSubLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), exploreLabel);
            AppUtils.transitionTabColor(getResources().getColor(R.color.stickery_blue), getResources().getColor(R.color.gray_tab_color), exploreSubLabel);
        }
    }

    @Override
    public void onProStatusChanged() {
        updateProButton();
    }

    /**
     * Acts only while a link is pending: it drops the link and shows the no-internet dialog.
     */
    public void onSharedPackError() {
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            getIntent().setData(null);
            DialogHelper.showCloseDialog(this, getResources().getString(R.string.no_internet));
        }
    }

    public void retryOpenSharedPack() {
        openSharedPack();
    }

    @Override
    public void onBackPressed() {
        int activeView = mainPager.getCurrentItem();
        // From the explore page, back returns to page 0; only on page 0 does it leave the
        // activity.
        if (activeView == 0) {
            super.onBackPressed();
        } else {
            mainPager.setCurrentItem(mainPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Constructed only for its side effects; the instance is not kept.
        new Analytics(this, "stickery_android", true);
        mainPager = findViewById(R.id.mainPager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mainPager.setAdapter(pagerAdapter);

        createLabel = findViewById(R.id.createLabel);
        createSubLabel = findViewById(R.id.createSubLabel);
        exploreLabel = findViewById(R.id.exploreLabel);
        exploreSubLabel = findViewById(R.id.exploreSubLabel);
        underLine = findViewById(R.id.underLine);
        createLayout = findViewById(R.id.createLayout);
        exploreLayout = findViewById(R.id.exploreLayout);

        premiumButton = findViewById(R.id.premiumButton);
        premiumButton.setOnClickListener((v -> onPremiumClicked(v)));

        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling between pages 0 and 1 reports position 0, so the underline moves at
                // half the pixel offset and the highlight flips past the halfway point: on a
                // 1080-pixel page at offset 540, the underline sits at 270 and explore becomes
                // active.
                if (position == 0) {
                    underLine.setX(positionOffsetPixels/2);
                    if (positionOffset >= 0.5) {
                        showExploreTab();
                    } else {
                        showCreateTab();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        createLayout.setOnClickListener((v -> onCreateTabClicked(v)));
        exploreLayout.setOnClickListener((v -> onExploreTabClicked(v)));

        // Silent restore: the base class runs it only until a restore has been recorded in
        // preferences.
        restorePurchases2(false);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a link delivered to the running activity visible to getIntent, so the
        // onResume that follows sees it.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the loading dialog and flag are set here; the shared pack itself is fetched by
        // openSharedPack.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            loadingPack = true;
            DialogHelper.showLoadingDialog(this, "");
        }
        updateProButton();
    }
}
