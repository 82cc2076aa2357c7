/*
 * Shows one sticker pack in a three-column grid and exports it to WhatsApp, Telegram, a share link
 * or the device gallery, while letting the pack's owner add, delete or re-pick tray stickers. The
 * pack is a Realm object looked up in onCreate; writes to it happen inside Realm transactions, and
 * sticker edits also bump its data version and push it to StickerContentProvider. The three
 * exports go through an interstitial-ad gate that either runs the export at once or stores it in
 * pendingAction until the ad closes. WhatsApp export downloads missing tray and sticker images
 * before installing, and Telegram export either creates a bot-owned sticker set or empties an
 * existing one and uploads every sticker again. A draggable bottom export menu and a floating bar
 * that follows the scrolled header share the touch, scroll and animation state fields.
 */
package io.dorrolor.stickery.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import io.dorrolor.stickery.Models.SharePackResponseAPI;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.TelegramBot;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.WhatsApp.BaseWhatsAppActivity;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;
import io.dorrolor.stickery.WhatsApp.WhatsAppPackChecker;
import io.dorrolor.stickery.WhatsApp.WhatsAppPackInstaller;
import io.dorrolor.stickery.adapters.StickerPackAdapter;
import io.dorrolor.stickery.c.ApiClients;
import io.dorrolor.stickery.c.StickerCatalog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for a single pack that also listens for touches on the bottom menu and for rewarded-video
 * events; the rewarded ad unlocks locked packs, and the reward lets the next export skip the
 * interstitial.
 */
public class DetailPackActivity extends BaseWhatsAppActivity implements View.OnTouchListener, RewardedVideoAdListener {
    /**
     * How long showRewardAd waits for a rewarded ad to finish loading before onRewardTimeout drops
     * the wait and shows an error dialog.
     */
    private static final int REWARD_TIMEOUT_MS = 5000;
    /**
     * Bot details written into a pack that already has a Telegram set name but no stored bot;
     * uploadStickersToTelegram builds the Bot API base URL from the token and sends the user id
     * with later addStickerToSet calls.
     */
    private static final String FALLBACK_BOT_TOKEN = "<TELEGRAM_BOT_TOKEN>";
    private static final String FALLBACK_BOT_ID = "<TELEGRAM_BOT_USER_ID>";

    private LinearLayout toggleSubMenu;
    private LinearLayout bottomMenu;
    private LinearLayout headerLabels;
    private TextView floatingBarLabel;
    private View overlay;
    private ImageView arrowImage;
    private TypefacedButton whatsappButton;
    private TypefacedButton telegramButton;
    private TypefacedButton shareButton;
    private TypefacedButton saveGalleryButton;
    private TypefacedButton floatingBarButtonRight;
    private TextView noStickersLabel;
    private TextView packNameLabel;
    private TextView packAuthorLabel;
    private TextView exportMessageLabel;

    private RelativeLayout floatingBar;
    private RecyclerView stickersRecycler;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;

    private TransitionDrawable floatingBarTransition;
    private StickerPackAdapter adapter;

    private Window window;
    /**
     * Floating bar Y read on the first scroll event; 0 means not read yet, so the scroll listener
     * reads it again.
     */
    private float headerY = 0.0f;
    /**
     * Scroll offset at which the floating bar stops following the header and pins to the top;
     * starts at 90dp and is replaced by onHeaderHeightChanged with the header height minus 60dp.
     */
    private int scrollThreshold = 0;
    /**
     * Direction of the last mostly vertical drag step on the bottom menu; on release it decides
     * whether a partly open menu snaps open or closed.
     */
    private boolean swipingUp = false;
    /**
     * Bottom menu state, set only by updateMenuPosition: 0 closed, 1 partly open, 2 fully open.
     */
    private int menuState = 0;
    /**
     * Set by updateHeader when the pack has at least one sticker; without it the menu ignores
     * touches and the arrow.
     */
    private boolean hasStickers = false;
    /**
     * Raw touch Y plus the menu's bottom margin at ACTION_DOWN, so later moves can be turned into
     * a position relative to where the menu started.
     */
    private int touchStartMargin;
    private float touchStartX;
    private float touchStartY;
    /**
     * Raw action code of the previous event; an ACTION_UP that follows ACTION_DOWN with no move in
     * between counts as a tap on the toggle bar.
     */
    private int lastTouchAction = -1;
    /**
     * Guards showFloatingBar and hideFloatingBar so the background transition and label animation
     * run once per change rather than on every scroll event.
     */
    private boolean floatingBarShown = true;
    private boolean isArtistPack = false;
    private RelativeLayout unlockContainer;
    private TypefacedButton unlockButton;
    private TypefacedButton freeButton;
    /**
     * Menu travel in dp: a fully closed menu has a bottom margin of minus this height in pixels,
     * and drag distances are divided by it.
     */
    private int menuHeightDp = 239;
    private ArrayList<TelegramBot> telegramBots;

    private String stickerPackId;
    /**
     * Set by onRewarded; lets the next export skip the interstitial and is cleared by whichever
     * export runs first.
     */
    private boolean rewardEarned;
    private Handler handler;
    /**
     * True while showRewardAd waits for a load; whichever of onRewardedVideoAdLoaded and
     * onRewardTimeout runs first clears it, so the other one does nothing.
     */
    private boolean rewardAdPending;
    private StickerPack stickerPack;
    private Dialog optionsDialog;
    private Dialog confirmDialog;
    private Dialog deleteStickerDialog;
    /**
     * Export waiting for the interstitial to close: 1 WhatsApp, 2 Telegram, 3 share, -1 none; read
     * by executePendingAction.
     */
    private int pendingAction = -1;
    /**
     * Camera output file chosen in takePicture and read back in onActivityResult for request code
     * 1, since the camera writes to it instead of returning data.
     */
    File cameraFile;
    /**
     * Set by downloadTrayAndAddToWhatsApp; grants addToWhatsApp one retry with a full re-download
     * when the pack check throws.
     */
    private boolean fallbackExportPending = false;
    /**
     * WhatsApp status check started in every onResume and cancelled in onPause.
     */
    private CheckWhatsAppTask loadTask;

    /**
     * Binds the views, loads the pack named by the stickerPackId extra, and hides controls by
     * ownership: a pack the user doesn't own shows the free button and loses the add and
     * save-to-gallery buttons, while an own but non-editable pack loses only the add button. The
     * intent extras must be present, since getExtras() is read without a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dorrolor.stickery.R.layout.activity_pack_detail);

        exportMessageLabel = findViewById(com.dorrolor.stickery.R.id.exportMessage);
        whatsappButton = findViewById(com.dorrolor.stickery.R.id.whatsappButton);
        telegramButton = findViewById(com.dorrolor.stickery.R.id.telegramButton);
        shareButton = findViewById(com.dorrolor.stickery.R.id.shareButton);
        saveGalleryButton = findViewById(com.dorrolor.stickery.R.id.saveGalleryButton);
        noStickersLabel = findViewById(com.dorrolor.stickery.R.id.noStickerPacksLabel);
        packNameLabel = findViewById(com.dorrolor.stickery.R.id.packNameTopBar);
        packAuthorLabel = findViewById(com.dorrolor.stickery.R.id.packAuthorTopBar);
        headerLabels = findViewById(com.dorrolor.stickery.R.id.headerLabels);
        floatingBarLabel = findViewById(com.dorrolor.stickery.R.id.floatingBarLabelLeft);
        overlay = findViewById(com.dorrolor.stickery.R.id.overlayView);
        arrowImage = findViewById(com.dorrolor.stickery.R.id.arrowSubmenu);
        toggleSubMenu = findViewById(com.dorrolor.stickery.R.id.toggleSubMenuLayout);
        bottomMenu = findViewById(com.dorrolor.stickery.R.id.bottomMenu);
        freeButton = findViewById(com.dorrolor.stickery.R.id.freeLabel);
        floatingBarButtonRight = findViewById(com.dorrolor.stickery.R.id.floatingBarButtonRight);
        unlockButton = findViewById(com.dorrolor.stickery.R.id.unlock_button);
        unlockContainer = findViewById(com.dorrolor.stickery.R.id.unlock_container);

        bottomMenu.setOnTouchListener(this);
        toggleSubMenu.setOnTouchListener(this);

        setupInterstitialAd();

        arrowImage.setOnClickListener(this::onArrowClick);

        stickerPackId = getIntent().getExtras().getString("stickerPackId");
        stickerPack = StickerCatalog.findStickerPackByIdentifier(realm, stickerPackId);
        // A non-null artist marks a pack whose Telegram URL and share URL come stored with it;
        // isArtistPack picks those shorter paths in the Telegram and share exports and hides the
        // options button.
        isArtistPack = stickerPack.realmGet$artist() != null;

        if (!stickerPack.realmGet$isOwn()) {
            freeButton.setVisibility(View.VISIBLE);
            floatingBarButtonRight.setVisibility(View.GONE);
            saveGalleryButton.setVisibility(View.GONE);
        } else if (!stickerPack.realmGet$isEditable()) {
            floatingBarButtonRight.setVisibility(View.GONE);
        }

        stickersRecycler = findViewById(com.dorrolor.stickery.R.id.stickersList);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        // View types 0 and 1 span the whole row, stickers take one column
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == 0 || viewType == 1)
                    return 3;
                else
                    return 1;
            }
        });

        stickersRecycler.setLayoutManager(layoutManager);
        setupScrollListener();
        // Starting value only, used until the adapter reports the real header height through
        // onHeaderHeightChanged.
        scrollThreshold = AppUtils.dpToPx(90);

        // The listener is how taps in the grid reach this screen; each edit below writes to Realm
        // in a transaction and then refreshes the adapter.
        adapter = new StickerPackAdapter(this, stickerPack.realmGet$stickers(), stickerPack, stickerPack.realmGet$artist(), realm, new StickerPackAdapter.StickerListener() {
            @Override
            public void onStickerClicked(final Sticker sticker, final Bitmap bitmap) {
                // A null bitmap means the sticker image isn't available, so the tap is ignored.
                if (bitmap != null) {
                    optionsDialog = DialogHelper.showStickerDialog(DetailPackActivity.this, sticker, bitmap, isArtistPack, view -> {
                        final View shareSticker = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.share_sticker), 0, v -> shareSticker(bitmap, v));

                        final View makeTrayIcon = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.make_main_icon), 0, v -> makeTrayIcon(sticker, bitmap, v));

                        final View deleteSticker = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.delete), 1, v -> confirmDeleteSticker(sticker, v));

                        final View cancel = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.cancel), 2, null);

                        // Non-editable packs only offer sharing; changing the tray icon or
                        // deleting a sticker needs an editable pack.
                        if (!stickerPack.realmGet$isEditable())
                            confirmDialog = DialogHelper.showOptionPicker(DetailPackActivity.this, shareSticker, cancel);
                        else
                            confirmDialog = DialogHelper.showOptionPicker(DetailPackActivity.this, shareSticker, makeTrayIcon, deleteSticker, cancel);
                    });
                }
            }

            @Override
            public void onHeaderHeightChanged(int headerHeight) {
                // Pins the floating bar 60dp above the header's bottom edge: if the header is
                // 300px and dpToPx(60) is 120, both the top margin and the scroll threshold become
                // 180px.
                scrollThreshold = headerHeight - AppUtils.dpToPx(60);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(floatingBar.getLayoutParams());
                layoutParams.setMargins(0, scrollThreshold, 0, 0);
                floatingBar.setLayoutParams(layoutParams);
            }

            private void confirmDeleteSticker(Sticker sticker, View v) {
                confirmDialog.dismiss();
                // Refuses when the pack is already in WhatsApp and has 3 or fewer stickers,
                // matching the minimum of 3 that onWhatsAppClick checks before adding.
                if (stickerPack.realmGet$addedToWhatsApp() && stickerPack.realmGet$stickers().size() <= 3)
                    DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.cant_delete_sticker));
                else {
                    deleteStickerDialog = DialogHelper.showConfirmDialog(DetailPackActivity.this,
                            getResources().getString(com.dorrolor.stickery.R.string.delete_sticker_confirmation),
                            null,
                            DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.yes).toUpperCase(), 1, view -> deleteSticker(sticker, view)),
                            DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.no).toUpperCase(), 2, null));
                }
            }

            private void deleteSticker(Sticker sticker, View view) {
                // Read before cascadeDelete, because a deleted Realm object can no longer be read.
                boolean was_tray_icon = sticker.realmGet$is_tray_icon();
                realm.beginTransaction();
                sticker.cascadeDelete(sticker.realmGet$sticker_pack_id());
                stickerPack.updateDataVersion();
                realm.commitTransaction();

                // Refreshes the count and, when the last sticker is gone, greys out the export bar
                // and clears hasStickers.
                updateHeader();

                // The deleted sticker was the tray icon, so the first remaining sticker becomes
                // the new one; with no stickers left the tray file fields stay null.
                if (was_tray_icon) {
                    realm.beginTransaction();
                    StickerCache.deleteCachedFile(stickerPack.realmGet$identifier(), stickerPack.realmGet$trayImageFile());
                    StickerCache.deleteCachedFile(stickerPack.realmGet$identifier(), stickerPack.realmGet$hqTrayImageFile());
                    stickerPack.realmSet$trayImageFile(null);
                    stickerPack.realmSet$hqTrayImageFile(null);

                    if (stickerPack.realmGet$stickers().size() > 0 && stickerPack.realmGet$stickers().get(0) != null) {
                        Bitmap bitmap = StickerCache.loadBitmap(StickerCache.getCacheFile(stickerPackId, stickerPack.realmGet$stickers().get(0).realmGet$imageFileName()).getPath());

                        // Tray names come from the sticker's file name: "cat.webp" gives
                        // "cat-tray.png" for the PNG tray and "cat-hq-tray.webp" for the
                        // high-quality one. Every "." is replaced, not only the one before the
                        // extension.
                        StickerCache.savePngToDir(bitmap, stickerPack.realmGet$identifier(), stickerPack.realmGet$stickers().get(0).realmGet$imageFileName().replace("webp", "png").replace(".", "-tray."));
                        StickerCache.saveWebpToDir(bitmap, stickerPack.realmGet$identifier(), stickerPack.realmGet$stickers().get(0).realmGet$imageFileName().replace(".", "-hq-tray."));
                        stickerPack.realmSet$trayImageFile(stickerPack.realmGet$stickers().get(0).realmGet$imageFileName().replace("webp", "png").replace(".", "-tray."));
                        stickerPack.realmSet$hqTrayImageFile(stickerPack.realmGet$stickers().get(0).realmGet$imageFileName().replace(".", "-hq-tray."));

                        stickerPack.realmGet$stickers().get(0).realmSet$is_tray_icon(true);
                    }

                    stickerPack.updateDataVersion();
                    realm.commitTransaction();
                }

                // Closes both dialogs of the delete flow, then sends the changed pack to the
                // content provider.
                optionsDialog.dismiss();
                deleteStickerDialog.dismiss();
                adapter.notifyDataSetChanged();
                updateContentProvider(stickerPack);
            }

            private void makeTrayIcon(Sticker sticker, Bitmap bitmap, View v) {
                realm.beginTransaction();
                // Clears the flag on every sticker first, so after the commit only the chosen
                // sticker is marked as tray icon.
                for(Sticker s : stickerPack.realmGet$stickers()) s.realmSet$is_tray_icon(false);
                sticker.realmSet$is_tray_icon(true);
                // The old tray files are deleted before the new ones are written, since the new
                // names follow the chosen sticker and the old files would otherwise stay in the
                // cache.
                StickerCache.deleteCachedFile(stickerPack.realmGet$identifier(), stickerPack.realmGet$trayImageFile());
                StickerCache.deleteCachedFile(stickerPack.realmGet$identifier(), stickerPack.realmGet$hqTrayImageFile());
                StickerCache.savePngToDir(bitmap, stickerPack.realmGet$identifier(), sticker.realmGet$imageFileName().replace("webp", "png").replace(".", "-tray."));
                StickerCache.saveWebpToDir(bitmap, stickerPack.realmGet$identifier(), sticker.realmGet$imageFileName().replace(".", "-hq-tray."));
                stickerPack.realmSet$trayImageFile(sticker.realmGet$imageFileName().replace("webp", "png").replace(".", "-tray."));
                stickerPack.realmSet$hqTrayImageFile(sticker.realmGet$imageFileName().replace(".", "-hq-tray."));
                stickerPack.updateDataVersion();
                realm.commitTransaction();
                updateContentProvider(stickerPack);
                adapter.notifyDataSetChanged();
                // Shows the tray marker inside the still open sticker dialog; only the option
                // picker is dismissed.
                optionsDialog.findViewById(com.dorrolor.stickery.R.id.tray_icon).setVisibility(View.VISIBLE);
                confirmDialog.dismiss();
            }

            private void shareSticker(Bitmap bitmap, View v) {
                // Writes the bitmap to a uniquely named "shared_*.png" file in the app's external
                // pictures folder and hands it to the chooser as a content URI from the app's
                // FileProvider rather than as a file path.
                File tempFOlder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    File stickerToShare = File.createTempFile("shared_", ".png", tempFOlder);
                    StickerCache.savePngFile(bitmap, stickerToShare);

                    Uri uri = FileProvider.getUriForFile(DetailPackActivity.this, "com.dorrolor.stickery.provider", stickerToShare);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(com.dorrolor.stickery.R.string.share_the_sticker)));
                } catch (IOException ignored) {
                }
            }
        });

        stickersRecycler.setAdapter(adapter);

        findViewById(com.dorrolor.stickery.R.id.back).setOnClickListener(this::onBackClick);
        floatingBarButtonRight.setOnClickListener(this::onAddStickerClick);
        overlay.setOnClickListener(this::onOverlayClick);
        freeButton.setOnClickListener(this::onFreeClick);
        telegramButton.setOnClickListener(this::onTelegramClick);
        whatsappButton.setOnClickListener(this::onWhatsAppClick);
        shareButton.setOnClickListener(this::onShareClick);
        saveGalleryButton.setOnClickListener(this::onSaveGalleryClick);

        // The window is only kept on Lollipop and later; setStatusBarAlpha checks the same version
        // before using it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        floatingBar = findViewById(com.dorrolor.stickery.R.id.floatingBar);
        // The bar's background has to be a TransitionDrawable or this cast throws; hideFloatingBar
        // and showFloatingBar run its transition forward and back.
        floatingBarTransition = (TransitionDrawable) floatingBar.getBackground();

        ImageViewButton optionsButton = findViewById(com.dorrolor.stickery.R.id.options_button);
        optionsButton.setVisibility(isArtistPack ? View.GONE : View.VISIBLE);
        optionsButton.setOnClickListener(this::showOptionsMenu);

        // Decides whether the unlock container is shown and, for a locked pack, prepares and loads
        // the rewarded ad.
        updateUnlockButton();
        unlockButton.setOnClickListener(this::onUnlockClick);
    }

    /**
     * Opens the pack form with request code 3, so onActivityResult refreshes the grid when the
     * form returns OK.
     */
    private void editPack(View v) {
        if(optionsDialog != null) optionsDialog.dismiss();

        Intent editIntent = new Intent(this, FormPackActivity.class);
        editIntent.putExtra("pack_id", stickerPack.realmGet$identifier());
        startActivityForResult(editIntent, 3);
    }

    private void confirmDeletePack(View v) {
        if(optionsDialog != null) optionsDialog.dismiss();

        confirmDialog = DialogHelper.showConfirmDialog(this,
                getResources().getString(com.dorrolor.stickery.R.string.are_you_sure_delete_pack),
                null,
                DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.yes).toUpperCase(), 1, view -> deletePack(view)),
                DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.no).toUpperCase(), 2, null));
    }

    /**
     * Deletes the pack and its stickers in one transaction and closes the screen, since nothing
     * here may read the deleted pack afterwards.
     */
    private void deletePack(View view) {
        realm.beginTransaction();
        stickerPack.cascadeDelete();
        realm.commitTransaction();
        finish();
        confirmDialog.dismiss();
    }

    /**
     * Non-editable packs can only be deleted; editable ones also get the edit option.
     */
    private void showOptionsMenu(View view) {
        final View editPack = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.edit_pack), 0, this::editPack);
        final View deletePack = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.delete_pack), 1, this::confirmDeletePack);
        final View cancel = DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.cancel), 2, null);

        if (!stickerPack.realmGet$isEditable())
            optionsDialog = DialogHelper.showOptionPicker(this, deletePack, cancel);
        else
            optionsDialog = DialogHelper.showOptionPicker(this, editPack, deletePack, cancel);
    }

    /**
     * Runs the bar's background transition backwards and slides the header labels back to a -60dp
     * bottom margin, once per change thanks to floatingBarShown.
     */
    private void showFloatingBar() {
        if (!floatingBarShown) {
            floatingBarShown = true;
            floatingBarTransition.reverseTransition(200);
            animateFloatingBar(false);
        }
    }

    /**
     * The fraction k measures how far the menu is hidden: 0 is fully open, 1 fully closed. Values
     * outside that range clamp to the open or closed state. If dpToPx(239) is 478, k = 0.5 gives a
     * margin of -239, so the menu is half shown, the overlay and status bar tint are at alpha 0.5,
     * the arrow is at -90 degrees and menuState becomes 1.
     */
    private void updateMenuPosition(float k) {
        int margin = (int) -(k * AppUtils.dpToPx(menuHeightDp));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();

        if (margin >= 0) {
            layoutParams.bottomMargin = 0;

            overlay.setAlpha(1);
            setStatusBarAlpha(1);

            menuState = 2;

            arrowImage.setRotation(180);
        } else if (margin > -AppUtils.dpToPx(menuHeightDp)) {
            layoutParams.bottomMargin = margin;
            overlay.setAlpha(1 - k);
            setStatusBarAlpha(1 - k);

            menuState = 1;

            arrowImage.setRotation((1 - k) * -180);
        } else {
            layoutParams.bottomMargin = -AppUtils.dpToPx(menuHeightDp);

            overlay.setAlpha(0);
            setStatusBarAlpha(0);

            menuState = 0;

            arrowImage.setRotation(0);
        }

        updateOverlayVisibility();

        bottomMenu.setLayoutParams(layoutParams);
    }

    /**
     * At zero alpha the overlay is made GONE so it no longer catches the taps meant for the grid;
     * at any other alpha it is VISIBLE so a tap on it collapses the menu.
     */
    private void updateOverlayVisibility() {
        if (overlay.getAlpha() <= 0) {
            if (overlay.getVisibility() != View.GONE)
                overlay.setVisibility(View.GONE);
        } else {
            if (overlay.getVisibility() != View.VISIBLE)
                overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the bar's background transition and slides the header labels from -60dp back to a
     * zero bottom margin.
     */
    private void hideFloatingBar() {
        if (floatingBarShown) {
            floatingBarShown = false;
            floatingBarTransition.startTransition(200);
            animateFloatingBar(true);
        }
    }

    /**
     * Refreshes the labels from the pack and sets hasStickers: the count uses the singular word
     * only for exactly 1, so an empty pack reads "0" with the plural word, and an empty pack also
     * turns the toggle bar grey and asks for a sticker before export.
     */
    private void updateHeader() {
        noStickersLabel.setVisibility(stickerPack.realmGet$stickers().size() > 0 ? View.GONE : View.VISIBLE);

        packNameLabel.setText(stickerPack.realmGet$name());
        packAuthorLabel.setText(String.format(Locale.getDefault(), getResources().getString(com.dorrolor.stickery.R.string.by_author_s), stickerPack.getPublisher()));
        floatingBarLabel.setText(String.format(Locale.getDefault(), "%d %s",
                stickerPack.realmGet$stickers().size(),
                stickerPack.realmGet$stickers().size() == 1 ? getResources().getString(com.dorrolor.stickery.R.string.sticker) : getResources().getString(com.dorrolor.stickery.R.string.stickers)));

        if (stickerPack.realmGet$stickers().size() == 0) {
            hasStickers = false;
            toggleSubMenu.setBackgroundColor(Color.parseColor("#cccccc"));
            exportMessageLabel.setText(getResources().getString(com.dorrolor.stickery.R.string.add_at_least_one_sticker_to_export));
        } else {
            hasStickers = true;
            toggleSubMenu.setBackgroundColor(Color.parseColor("#1A83DB"));
            exportMessageLabel.setText(getResources().getString(com.dorrolor.stickery.R.string.tap_or_swipe_options));
        }
    }

    private void updateContentProvider(StickerPack stickerPack) {
        StickerContentProvider.updateStickerPack(stickerPack);
    }

    /**
     * Moves the floating bar with the header while the header is still on screen and pins it to
     * the top once the header has scrolled away.
     */
    private void setupScrollListener() {
        stickersRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                Objects.requireNonNull(manager);
                // The cast holds because the grid's GridLayoutManager is a LinearLayoutManager.
                LinearLayoutManager lm = (LinearLayoutManager) manager;
                int firstItem = lm.findFirstVisibleItemPosition();

                if (headerY == 0)
                    headerY = floatingBar.getY();

                // With headerY at 400 and a threshold of 180, a scroll offset of 100 puts the bar
                // at Y 300 and keeps it shown; an offset of 180 or more, or a first visible item
                // other than 0, pins it at Y 0 and hides it.
                if (recyclerView.computeVerticalScrollOffset() < scrollThreshold && firstItem == 0) {
                    floatingBar.setY(headerY - recyclerView.computeVerticalScrollOffset());
                    showFloatingBar();
                } else {
                    floatingBar.setY(0);
                    hideFloatingBar();
                }
            }
        });
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Packs are capped at 30 stickers; at the cap a dialog explains why instead of opening the
     * image picker.
     */
    private void onAddStickerClick(View v) {
        if (stickerPack.realmGet$stickers().size() < 30)
            showImagePickerDialog();
        else
            DialogHelper.showCloseDialog(this, getResources().getString(com.dorrolor.stickery.R.string.too_much_stickers));
    }

    private void onOpenSettingsClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        openAppSettings();
    }

    /**
     * Opens this app's system settings page so permanently denied permissions can be granted;
     * onActivityResult has no branch for request code 101.
     */
    private void openAppSettings() {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        settingsIntent.setData(uri);
        startActivityForResult(settingsIntent, 101);
    }

    private void showImagePermissionError(DexterError error) {
        Toast.makeText(getApplicationContext(), getResources()
                .getString(com.dorrolor.stickery.R.string.error_occurred), Toast.LENGTH_SHORT)
                .show();
    }

    private void showWriteStorageError(DexterError error) {
        Toast.makeText(getApplicationContext(), getResources()
                .getString(com.dorrolor.stickery.R.string.error_occurred), Toast.LENGTH_SHORT)
                .show();
    }

    private void showAdError() {
        DialogHelper.showCloseDialog(this, getResources().getString(com.dorrolor.stickery.R.string.error_loading_adreward));
    }

    private void onOverlayClick(View view) {
        collapseMenu();
    }

    /**
     * The arrow only toggles a fully open or fully closed menu; mid-drag (state 1) or with an
     * empty pack it does nothing.
     */
    private void onArrowClick(View v) {
        if (hasStickers) {
            if (menuState == 0) expandMenu();
            else if (menuState == 2) collapseMenu();
        }
    }

    private void onTelegramClick(View v) {
        exportToTelegramWithAd();
    }

    /**
     * Opens the export menu only when the pack is unlocked: the user is pro, the pack has no
     * unlock method, its ad was already watched, or the method is neither "ad" nor "pro" in any
     * letter case. The same test hides the unlock container in updateUnlockButton.
     */
    private void onFreeClick(View v) {
        if (AppUtils.isPro() || stickerPack.realmGet$unlock_method() == null || stickerPack.realmGet$addSeen() || !(stickerPack.realmGet$unlock_method().toLowerCase().equals("ad") || stickerPack.realmGet$unlock_method().toLowerCase().equals("pro"))) {
            expandMenu();
        }
    }

    private void onUnlockClick(View view) {
        showRewardAd();
    }

    private void onGalleryClick(View v) {
        optionsDialog.dismiss();
        requestImagePermissions(false);
    }

    private void onTakePictureClick(View v) {
        optionsDialog.dismiss();
        requestImagePermissions(true);
    }

    /**
     * Animates the header labels' bottom margin over 150ms: hiding goes from -60dp to 0, showing
     * from 0 to -60dp.
     */
    private void animateFloatingBar(boolean hide) {
        ValueAnimator valueAnimator;
        if (!hide) valueAnimator = ValueAnimator.ofFloat(0, AppUtils.dpToPx(-60));
        else valueAnimator = ValueAnimator.ofFloat(AppUtils.dpToPx(-60), 0);
        valueAnimator.addUpdateListener(this::onFloatingBarAnimate);
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    private void onFloatingBarAnimate(ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) headerLabels.getLayoutParams();
        p.bottomMargin = (int) value;
        headerLabels.setLayoutParams(p);
    }

    /**
     * Animates the hidden fraction from 0 to 1, from open to closed.
     */
    private void collapseMenu() {
        animateMenu(0, 1);
    }

    /**
     * Animates the hidden fraction from 1 to 0, from closed to open.
     */
    private void expandMenu() {
        animateMenu(1, 0);
    }

    /**
     * updateMenuPosition already runs on every frame; the end listener calls
     * updateOverlayVisibility once more after the last value has been applied.
     */
    private void animateMenu(float from, float to) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.addUpdateListener(this::onMenuAnimate);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateOverlayVisibility();
            }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    private void onMenuAnimate(ValueAnimator valueAnimator) {
        updateMenuPosition((float) valueAnimator.getAnimatedValue());
    }

    /**
     * Tints the status bar grey with the same alpha as the overlay, using the colour string that
     * AppUtils.colorWithAlpha builds for Color.parseColor.
     */
    private void setStatusBarAlpha(float k) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String color = AppUtils.colorWithAlpha("#575757", k);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }

    private void onShareClick(View v) {
        shareWithAd();
    }

    /**
     * Artist packs and user packs use different share texts, each followed by the URL after a
     * space.
     */
    private void shareLink(String share_url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(com.dorrolor.stickery.R.string.sharing_sticker_pack));

        if (isArtistPack)
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getResources().getString(com.dorrolor.stickery.R.string.share_text_artist), share_url));
        else
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", getResources().getString(com.dorrolor.stickery.R.string.share_text), share_url));

        startActivity(Intent.createChooser(sendIntent, getResources().getString(com.dorrolor.stickery.R.string.share_url)));
    }

    /**
     * Asks for a rating when done_stickers is 2, 6, 10, 14 and so on, never twice at the same
     * count (last_rate_show) and never again once shown_rate is set. Example: a count of 6 with
     * last_rate_show 2 and shown_rate false shows the dialog. It can't be cancelled, so one of its
     * two buttons records the outcome.
     */
    private void showRateDialogIfNeeded() {
        final int doneStickers = AppUtils.getInt("done_stickers");
        final int lastRate = AppUtils.getInt("last_rate_show");
        final boolean shown_rate = AppUtils.getBoolean("shown_rate");

        if (doneStickers != 0 &&
                (doneStickers == 2 || (((doneStickers - 2) % 4 == 0) && doneStickers != 4)) &&
                doneStickers != lastRate && !shown_rate) {

            optionsDialog = DialogHelper.showConfirmDialog(this,
                    getResources().getString(com.dorrolor.stickery.R.string.rate_us_text),
                    getResources().getString(com.dorrolor.stickery.R.string.rate_us_title),
                    DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.not_now), 4, view -> onDismissRateClick(doneStickers, view)),
                    DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.rate_us_button), 3, view -> onRateClick(doneStickers, view)));
            optionsDialog.setCancelable(false);
        }
    }

    /**
     * Only OK results are handled: 1 is a camera photo read from cameraFile, 2 a gallery pick
     * turned into a file path, 3 a return from the pack form that refreshes the grid; both image
     * cases open the studio for this pack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                openStudio(cameraFile.getPath());
            } else if (requestCode == 2) {
                openStudio(getPathFromUri(data.getData()));
            } else if (requestCode == 3) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void openStudio(String path) {
        Intent studioIntent = new Intent(this, StudioMainActivity.class);
        studioIntent.putExtra("image_path", path);
        studioIntent.putExtra("stickerPackId", stickerPack.realmGet$identifier());
        startActivity(studioIntent);
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of the first row;
     * the cursor is closed in finally whether or not reading succeeds.
     */
    public String getPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Cancelling stops the WhatsApp check from writing its result, since AsyncTask skips
     * onPostExecute for a cancelled task.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Runs on every return to the screen, so the rate prompt, header and WhatsApp added flag catch
     * up with changes made in the studio, the form or WhatsApp.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showRateDialogIfNeeded();
        updateHeader();
        loadTask = new CheckWhatsAppTask(this);
        loadTask.execute(stickerPack.realmGet$identifier());
    }

    // Drags the bottom export menu; on release it snaps open or closed
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!hasStickers)
            return false;

        // Raw screen Y is used because the menu moves under the finger, which would skew
        // view-relative coordinates.
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                // When closed the bottom margin is minus the menu height, so this stores where an
                // open menu's edge would be relative to the finger.
                touchStartMargin = rawY + ((RelativeLayout.LayoutParams) bottomMenu.getLayoutParams()).bottomMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = touchStartX - event.getX();
                float deltaY = touchStartY - event.getY();
                if (Math.abs(deltaY) > Math.abs(deltaX))
                    swipingUp = deltaY > 0;
                // Turns the drag into a hidden fraction: with a menu height of 478px and a closed
                // menu, moving the finger up 239px gives k = 1 - 239/478 = 0.5.
                updateMenuPosition((float) -(touchStartMargin - rawY) / AppUtils.dpToPx(menuHeightDp));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A fully closed or fully open menu only toggles on a plain tap on the toggle bar;
                // a partly open menu snaps open if the last vertical movement was upward and
                // closed otherwise.
                if (menuState == 0) {
                    if (lastTouchAction == MotionEvent.ACTION_DOWN && view == toggleSubMenu)
                        expandMenu();
                } else if (menuState == 1) {
                    float k = (float) -(touchStartMargin - rawY) / AppUtils.dpToPx(menuHeightDp);
                    if (swipingUp)
                        animateMenu(k, 0);
                    else
                        animateMenu(k, 1);
                } else if (menuState == 2) {
                    if (lastTouchAction == MotionEvent.ACTION_DOWN && view == toggleSubMenu)
                        collapseMenu();
                }
                break;
            default:
                break;
        }
        lastTouchAction = event.getAction();
        // With stickers present every event is consumed so the menu gets the whole gesture; with
        // none it returns false and the menu stays closed.
        return true;
    }

    /**
     * Refreshes the grid and content provider, then checks the pack before asking WhatsApp to add
     * it. If the check throws and a fallback is pending, the flag is cleared and tray and stickers
     * are downloaded again with addingAnotherPack true, which comes back here; a second failure
     * then goes straight to the add request. The identifier and name sent are always this screen's
     * pack, not the argument.
     */
    private void addToWhatsApp(final StickerPack stickerPack) {
        DialogHelper.dismissProgressDialog();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateContentProvider(stickerPack);
        try {
            WhatsAppPackInstaller.checkPack(this, stickerPack);
            addStickerPackToWhatsApp(this.stickerPack.realmGet$identifier(), this.stickerPack.realmGet$name());
        } catch (Exception e) {
            if (fallbackExportPending) {
                fallbackExportPending = false;
                DialogHelper.showLoadingDialog(this, "");
                downloadTrayIcon(StickerCatalog.findStickerPackByIdentifier(realm, this.stickerPack.realmGet$identifier()), true);
            } else
                addStickerPackToWhatsApp(this.stickerPack.realmGet$identifier(), this.stickerPack.realmGet$name());
        }
    }

    /**
     * Back first closes a fully open menu; only from another state does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (menuState == 2)
            collapseMenu();
        else
            super.onBackPressed();
    }

    /**
     * Stores the result of the WhatsApp check on the pack in a transaction; onWhatsAppClick and
     * confirmDeleteSticker read it.
     */
    private void setAddedToWhatsApp(Boolean added) {
        realm.beginTransaction();
        this.stickerPack.realmSet$addedToWhatsApp(added);
        realm.commitTransaction();
    }

    /**
     * Checks off the main thread whether WhatsApp already has the pack. The WeakReference keeps
     * the task from holding a finished activity; with the activity gone the check returns false
     * and nothing is written.
     */
    static class CheckWhatsAppTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<DetailPackActivity> activityRef;

        CheckWhatsAppTask(DetailPackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Boolean doInBackground(String... identifier) {
            DetailPackActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            return WhatsAppPackChecker.isPackAdded(activity, identifier[0]);
        }

        @Override
        protected void onPostExecute(Boolean addedToWhatsApp) {
            DetailPackActivity activity = activityRef.get();
            if (activity != null) {
                activity.setAddedToWhatsApp(addedToWhatsApp);
            }
        }
    }

    /**
     * Clears the pack's temporary files and opens a Telegram add-stickers link built from the set
     * name, unless a URL is given; an artist pack with no stored URL falls back to that same built
     * link.
     */
    private void exportToTelegram(final String telegramURL) {
        StickerCache.clearTempFiles(stickerPackId);
        String _telegramURL = "https://telegram.me/addstickers/" + stickerPack.realmGet$unique_id();
        if (telegramURL != null)
            _telegramURL = telegramURL;

        Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
        telegramIntent.setData(Uri.parse(_telegramURL));
        startActivity(telegramIntent);
    }

    /**
     * Artist packs open their stored Telegram URL at once. Other packs fetch the bot list, a JSON
     * array whose objects give base_url, bot_name and user_id (missing keys read as empty
     * strings), and then upload. A parse error, or an exception thrown by the upload step, ends in
     * the export-failed dialog.
     */
    private void loadTelegramBotsAndExport() {
        if (isArtistPack) {
            exportToTelegram(stickerPack.realmGet$telegram_url());
        } else {
            DialogHelper.showLoadingDialog(this, getResources().getString(com.dorrolor.stickery.R.string.exporting_to_telegram));
            telegramBots = new ArrayList<>();
            Call<ResponseBody> call = ApiClients.getStickerApi().getTelegramBots();
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_exported_telegram));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        JSONArray array = new JSONArray(response.body().string());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            TelegramBot bot = new TelegramBot(object.optString("base_url"), object.optString("bot_name"), object.optString("user_id"));
                            telegramBots.add(bot);
                        }
                        uploadStickersToTelegram();
                    } catch (Exception e) {
                        DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_exported_telegram));
                    }
                }
            });
        }
    }

    /**
     * Picks a bot uniformly at random; with an empty list Random.nextInt throws, which the
     * caller's catch turns into the export-failed dialog.
     */
    private TelegramBot pickRandomBot() {
        Random random = new Random();
        int randomBot = random.nextInt(telegramBots.size());
        return telegramBots.get(randomBot);
    }

    /**
     * A pack with a set name is refreshed: its stored bot is read (the fallback bot is filled in
     * when none is stored), the set's current stickers are listed, all of them deleted and every
     * sticker uploaded again. A pack without one gets a new set created by a random bot, seeded
     * with the tray sticker, and the rest are added after.
     */
    private void uploadStickersToTelegram() {
        DialogHelper.showLoadingDialog(this, getResources().getString(com.dorrolor.stickery.R.string.exporting_to_telegram));

        if (stickerPack.realmGet$unique_id() != null) {
            if (stickerPack.realmGet$telegramBotURL() == null) {
                realm.beginTransaction();
                stickerPack.realmSet$telegramBotURL("https://api.telegram.org/bot" + FALLBACK_BOT_TOKEN + "/");
                stickerPack.realmSet$telegramBotName("<TELEGRAM_BOT_NAME>");
                stickerPack.realmSet$telegramBotUserId(FALLBACK_BOT_ID);
                realm.commitTransaction();
            }

            Call<ResponseBody> call = ApiClients.getTelegramApi().getStickerSet(stickerPack.realmGet$telegramBotURL() + "/getStickerSet", stickerPack.realmGet$unique_id());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_be_updated));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        JSONObject responseObject = new JSONObject(response.body().string());
                        // The Bot API's "ok" field says whether the set still exists for this bot;
                        // if not, the stored name is cleared so the next export creates a new set.
                        if(responseObject.optBoolean("ok")) {
                            ArrayList<String> oldStickersId = new ArrayList<>();
                            // Collects the file_id of every sticker now in the set, since all are
                            // deleted before the current stickers are uploaded.
                            JSONArray stickers = responseObject.optJSONObject("result").getJSONArray("stickers");
                            for (int i = 0; i < stickers.length(); i++)
                                oldStickersId.add(((JSONObject) stickers.get(i)).optString("file_id"));

                            DialogHelper.updateProgressText(getResources().getString(com.dorrolor.stickery.R.string.updating_images));
                            deleteOldStickersFromTelegram(oldStickersId);
                        }else{
                            realm.beginTransaction();
                            stickerPack.realmSet$unique_id(null);
                            realm.commitTransaction();
                            DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_exported_telegram));
                        }
                    } catch (Exception e) {
                        DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.json_error).toUpperCase());
                    }
                }
            });
        } else {
            TelegramBot bot = pickRandomBot();
            // Set names take the form "sm22_" + 32 lowercase hex digits from a random UUID +
            // "_by_" + the bot name, so each new set gets its own name tied to the chosen bot.
            String packName = "sm22_" + UUID.randomUUID().toString().replace("-", "").toLowerCase() + "_by_" + bot.botName;
            Sticker trayIcon = stickerPack.getTraySticker();

            RequestBody user_id = RequestBody.create(MediaType.parse("text/plain"), bot.userId);
            RequestBody name = RequestBody.create(MediaType.parse("text/plain"), packName);
            RequestBody title = RequestBody.create(MediaType.parse("text/plain"), stickerPack.realmGet$name());
            RequestBody emojis = RequestBody.create(MediaType.parse("text/plain"), trayIcon.getEmojisString());
            File pngFile = StickerCache.createTelegramPng(StickerCache.getCacheFile(stickerPackId, trayIcon.realmGet$imageFileName()).getPath());
            MultipartBody.Part png = MultipartBody.Part.createFormData("png_sticker", pngFile.getName(), RequestBody.create(MediaType.parse("image/*"), pngFile));

            Call<ResponseBody> call = ApiClients.getTelegramApi().createNewStickerSet(bot.baseURL + "/createNewStickerSet", user_id, name, title, emojis, png);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_exported_telegram));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The set name and bot are stored only after HTTP 200, so a failed creation
                    // leaves the pack without a set and the next export tries again.
                    if (response.code() == 200) {
                        realm.beginTransaction();
                        stickerPack.realmSet$unique_id(packName);
                        stickerPack.realmSet$telegramBotURL(bot.baseURL);
                        stickerPack.realmSet$telegramBotName(bot.botName);
                        stickerPack.realmSet$telegramBotUserId(bot.userId);
                        realm.commitTransaction();
                        sendStickersToTelegram(false);
                    } else
                        DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.pack_couldnt_exported_telegram));
                }
            });
        }
    }

    /**
     * With more than one sticker, builds one addStickerToSet call for each non-tray sticker, plus
     * the tray sticker first when refreshing an emptied set, and opens Telegram only after the zip
     * has a result from every call. With one or no sticker it opens Telegram directly, since
     * creating a set already uploaded the tray sticker.
     */
    private void sendStickersToTelegram(final boolean updatingOldPack) {
        if (stickerPack.realmGet$stickers().size() > 1) {
            DialogHelper.updateProgressText(getResources().getString(com.dorrolor.stickery.R.string.sending_images));
            List<Observable<?>> calls = new ArrayList<>();

            if (updatingOldPack) {
                Sticker trayIcon = stickerPack.getTraySticker();

                RequestBody user_id = RequestBody.create(MediaType.parse("text/plain"), stickerPack.realmGet$telegramBotUserId());
                RequestBody name = RequestBody.create(MediaType.parse("text/plain"), stickerPack.realmGet$unique_id());
                RequestBody emojis = RequestBody.create(MediaType.parse("text/plain"), trayIcon.getEmojisString());
                File pngFile = StickerCache.createTelegramPng(StickerCache.getCacheFile(stickerPackId, trayIcon.realmGet$imageFileName()).getPath());
                MultipartBody.Part png = MultipartBody.Part.createFormData("png_sticker", pngFile.getName(), RequestBody.create(MediaType.parse("image/*"), pngFile));
                calls.add(ApiClients.getTelegramApi().addStickerToSet(stickerPack.realmGet$telegramBotURL() + "/addStickerToSet", user_id, name, emojis, png));
            }

            for (Sticker sticker : stickerPack.realmGet$stickers()) {
                if (!sticker.realmGet$is_tray_icon()) {
                    RequestBody _user_id = RequestBody.create(MediaType.parse("text/plain"), stickerPack.realmGet$telegramBotUserId());
                    RequestBody _name = RequestBody.create(MediaType.parse("text/plain"), stickerPack.realmGet$unique_id());
                    RequestBody _emojis = RequestBody.create(MediaType.parse("text/plain"), sticker.getEmojisString());
                    File _pngFile = StickerCache.createTelegramPng(StickerCache.getCacheFile(stickerPackId, sticker.realmGet$imageFileName()).getPath());
                    MultipartBody.Part _png = MultipartBody.Part.createFormData("png_sticker", _pngFile.getName(), RequestBody.create(MediaType.parse("image/*"), _pngFile));
                    calls.add(ApiClients.getTelegramApi().addStickerToSet(stickerPack.realmGet$telegramBotURL() + "/addStickerToSet", _user_id, _name, _emojis, _png));
                }
            }

            // The calls run on a new thread and the result arrives on the main thread, where the
            // dialogs can be changed; an error from any call shows the retry dialog instead.
            Observable.zip(calls, results -> new Object())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                                DialogHelper.dismissProgressDialog();
                                exportToTelegram(null);
                            },
                            error -> {
                                DialogHelper.dismissProgressDialog();
                                DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.an_error_occurred_retry));
                            });
        } else {
            DialogHelper.dismissProgressDialog();
            exportToTelegram(null);
        }
    }

    /**
     * Deletes every listed sticker from the set and then uploads all stickers again; an empty set
     * skips straight to the upload.
     */
    private void deleteOldStickersFromTelegram(ArrayList<String> stickers) {
        if(stickers.size() > 0){
            List<Observable<?>> calls = new ArrayList<>();
            for(String sticker : stickers){
                calls.add(ApiClients.getTelegramApi().deleteStickerFromSet(stickerPack.realmGet$telegramBotURL() + "/deleteStickerFromSet", sticker));
            }

            Observable.zip(calls, results -> new Object())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                                sendStickersToTelegram(true);
                            },
                            error -> {
                                DialogHelper.dismissProgressDialog();
                                DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.an_error_occurred_retry));
                            });
        }else{
            sendStickersToTelegram(true);
        }
    }

    /**
     * Loads the interstitial once here; after each close it loads the next one and runs the export
     * stored in pendingAction.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("<ADMOB_INTERSTITIAL_UNIT_ID>");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                executePendingAction();
            }
        });
    }

    /**
     * Requests a rewarded ad only when none is loaded and the pack's ad hasn't been watched yet.
     */
    private void loadRewardedAd() {
        if (!rewardedAd.isLoaded() && !stickerPack.realmGet$addSeen()) {
            rewardedAd.loadAd("<ADMOB_UNLOCK_PACK_UNIT_ID>", new AdRequest.Builder().build());
        }
    }

    /**
     * WhatsApp export needs at least 3 stickers; an already added pack only gets an informational
     * dialog.
     */
    private void onWhatsAppClick(View v) {
        if (stickerPack.realmGet$stickers().size() >= 3) {
            if (stickerPack.realmGet$addedToWhatsApp())
                DialogHelper.showCloseDialog(this, getResources().getString(com.dorrolor.stickery.R.string.sticker_pack_added));
            else
                addToWhatsAppWithAd();
        } else
            DialogHelper.showCloseDialog(this, getResources().getString(com.dorrolor.stickery.R.string.you_need_at_least_stickers_to_whatsapp));
    }

    /**
     * Asks for write access through Dexter and saves every sticker to the gallery once granted; a
     * permanent denial points the user to the app settings instead. The rationale step continues
     * the request without showing an explanation.
     */
    private void checkStoragePermission() {
        Dexter
                .withActivity(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            saveAllStickersToGallery();
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDeniedDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(error -> showWriteStorageError(error)).onSameThread().check();
    }

    /**
     * Asks for storage and camera access together; both the camera and the gallery path need all
     * three granted before they start.
     */
    private void requestImagePermissions(final boolean takePicture) {
        Dexter
                .withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (takePicture) {
                                takePicture();
                            } else {
                                pickImageFromGallery();
                            }
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDeniedDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(error -> showImagePermissionError(error)).onSameThread().check();
    }

    /**
     * Option picker for the add button: camera, gallery or cancel; both image choices dismiss it
     * before asking for permissions.
     */
    private void showImagePickerDialog() {
        optionsDialog = DialogHelper.showOptionPicker(this,
                DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.take_a_picture), 0, view -> onTakePictureClick(view)),
                DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.select_from_gallery), 0, view -> onGalleryClick(view)),
                DialogHelper.createOptionView(getResources().getString(com.dorrolor.stickery.R.string.cancel), 2, null));
    }

    /**
     * Shown when a permission is permanently denied; the positive button opens this app's settings
     * page.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(com.dorrolor.stickery.R.string.need_permissions));
        builder.setMessage(getResources().getString(com.dorrolor.stickery.R.string.this_app_needs_permission));
        builder.setPositiveButton(getResources().getString(com.dorrolor.stickery.R.string.go_to_settings).toUpperCase(), (dialog, which) -> onOpenSettingsClick(dialog, which));
        builder.setNegativeButton(getResources().getString(com.dorrolor.stickery.R.string.cancel), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Picks from external images with request code 2; onActivityResult turns the returned URI into
     * a file path.
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 2);
    }

    /**
     * Starts the camera only when an app can handle the intent and the output file could be
     * created. The photo goes to a FileProvider URI, and the file is kept in cameraFile for
     * request code 1.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.dorrolor.stickery.provider", photoFile);
                cameraFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    /**
     * Creates an empty file named "JPEG_" + a 14-digit time stamp + "_" + a random part + ".jpg"
     * in the app's external pictures folder; createTempFile keeps the name unique.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );
    }

    /**
     * Copies each sticker's cached image to the gallery; it runs only after write permission was
     * granted.
     */
    private void saveAllStickersToGallery() {
        for (Sticker sticker : stickerPack.realmGet$stickers()) {
            BitmapUtils.saveToGallery(StickerCache.getCacheFile(stickerPackId, sticker.realmGet$imageFileName()).getPath(), this);
        }
    }

    /**
     * Stores the current count so the prompt doesn't return until the next qualifying count.
     */
    private void onDismissRateClick(int doneStickers, View view) {
        AppUtils.putInt("last_rate_show", doneStickers);
        optionsDialog.dismiss();
    }

    /**
     * Opens this app's store page and never asks again; if no app can open the link, the count is
     * stored as with "not now".
     */
    private void onRateClick(int doneStickers, View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            AppUtils.putBoolean("shown_rate", true);
        } catch (Exception e) {
            AppUtils.putInt("last_rate_show", doneStickers);
        }
        optionsDialog.dismiss();
    }

    /**
     * Runs the export at once when the user is pro, has just earned a reward or no interstitial is
     * loaded, clearing the reward flag; otherwise shows the ad and queues action 1.
     */
    private void addToWhatsAppWithAd() {
        if (AppUtils.isPro() || rewardEarned || !interstitialAd.isLoaded()) {
            rewardEarned = false;
            downloadTrayAndAddToWhatsApp();
        } else {
            interstitialAd.show();
            pendingAction = 1;
        }
    }

    /**
     * Same gate as addToWhatsAppWithAd, queueing action 3.
     */
    private void shareWithAd() {
        if (AppUtils.isPro() || rewardEarned || !interstitialAd.isLoaded()) {
            rewardEarned = false;
            shareStickerPack();
        } else {
            interstitialAd.show();
            pendingAction = 3;
        }
    }

    /**
     * Same gate as addToWhatsAppWithAd, queueing action 2.
     */
    private void exportToTelegramWithAd() {
        if (AppUtils.isPro() || rewardEarned || !interstitialAd.isLoaded()) {
            rewardEarned = false;
            loadTelegramBotsAndExport();
        } else {
            interstitialAd.show();
            pendingAction = 2;
        }
    }

    /**
     * Shows a loaded ad at once; otherwise waits for the load already requested by loadRewardedAd,
     * behind a loading dialog and a 5 second timeout. No new load is started here.
     */
    private void showRewardAd() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        } else {
            rewardAdPending = true;
            DialogHelper.showLoadingDialog(this, "");
            handler = new Handler();
            handler.postDelayed(this::onRewardTimeout, REWARD_TIMEOUT_MS);
        }
    }

    private void onSaveGalleryClick(View view) {
        checkStoragePermission();
    }

    /**
     * Skips the tray download only when re-downloads aren't forced and the pack already has a tray
     * file. Otherwise it saves the tray image as a PNG named from the tray URL with "-tray",
     * records that name on this screen's pack and goes on to the sticker images.
     */
    private void downloadTrayIcon(final StickerPack stickerPack, final boolean addingAnotherPack) {
        if (!addingAnotherPack && stickerPack.realmGet$trayImageFile() != null)
            downloadStickerImages(stickerPack, false);
        else {
            Call<ResponseBody> fileRes = ApiClients.getFileApi().downloadTrayImage(stickerPack.realmGet$tray_url());
            fileRes.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    DialogHelper.showCloseDialog(DetailPackActivity.this, getString(com.dorrolor.stickery.R.string.no_internet));
                }

                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    if (response.body() != null) {
                        // The file save and the Realm write are run through runOnUiThread, on the
                        // UI thread that owns this screen's Realm instance.
                        runOnUiThread(() -> {
                            String fileName = StickerCache.buildFileName(stickerPack.realmGet$tray_url(), "-tray");
                            StickerCache.saveResponseAsPng(response.body(), StickerCache.getCacheFile(stickerPackId, fileName));
                            realm.beginTransaction();
                            DetailPackActivity.this.stickerPack.realmSet$trayImageFile(fileName);
                            DetailPackActivity.this.stickerPack.updateDataVersion();
                            realm.commitTransaction();
                            downloadStickerImages(stickerPack, addingAnotherPack);
                        });
                    } else
                        DialogHelper.showCloseDialog(DetailPackActivity.this, getString(com.dorrolor.stickery.R.string.error_to_whatsapp));
                }
            });
        }
    }

    /**
     * Enables the one-time fallback in addToWhatsApp, then downloads only what is missing.
     */
    private void downloadTrayAndAddToWhatsApp() {
        fallbackExportPending = true;
        DialogHelper.showLoadingDialog(this, "");
        downloadTrayIcon(StickerCatalog.findStickerPackByIdentifier(realm, stickerPack.realmGet$identifier()), false);
    }

    /**
     * Downloads images for stickers that have no file name or no cached file, or for every sticker
     * when addingAnotherPack is true. The call list, file names and stickers share the same index,
     * which the zipped results keep, so result i belongs to sticker i. With nothing to download it
     * goes straight to addToWhatsApp.
     */
    private void downloadStickerImages(StickerPack stickerPack, final boolean addingAnotherPack) {
        List<Observable<?>> calls = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        List<Sticker> stickers = new ArrayList<>();
        for (Sticker sticker : stickerPack.realmGet$stickers()) {
            if (addingAnotherPack || sticker.realmGet$imageFileName() == null || !StickerCache.getCacheFile(stickerPackId, sticker.realmGet$imageFileName()).exists()) {
                calls.add(ApiClients.getFileApi().downloadStickerImage(sticker.realmGet$image_url()));
                fileNames.add(StickerCache.buildFileName(sticker.realmGet$image_url(), null));
                stickers.add(sticker);
            }
        }
        Pair<List<String>, List<Sticker>> pair = new Pair<>(fileNames, stickers);
        if (pair.first.size() > 0) {
            DialogHelper.showLoadingDialog(this, getResources().getString(com.dorrolor.stickery.R.string.downloading_stickers));
            Observable.zip(calls, results -> processDownloadedImages(pair, results))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onDownloadSuccess(stickerPack, result),
                            error -> onDownloadError(error));
        } else
            addToWhatsApp(stickerPack);
    }

    /**
     * Runs as the zip function, on whichever thread delivers the last result: it decodes each
     * response into a WebP cache file and leaves the Realm update to the UI thread.
     */
    private Object processDownloadedImages(Pair<List<String>, List<Sticker>> pair, Object[] results) {
        for (int i = 0; i < results.length; i++) {
            StickerCache.decodeAndSaveWebp((ResponseBody) results[i], StickerCache.getCacheFile(stickerPackId, pair.first.get(i)));
        }

        runOnUiThread(() -> {
            updateStickerFiles(results, pair);
        });

        return new Object();
    }

    private void onDownloadSuccess(StickerPack stickerPack, Object result) {
        addToWhatsApp(stickerPack);
    }

    /**
     * Stores each new file name on its sticker by the shared index and bumps the data version so
     * the content provider sees the change.
     */
    private void updateStickerFiles(Object[] results, Pair<List<String>, List<Sticker>> pair) {
        realm.beginTransaction();
        for (int i = 0; i < results.length; i++)
            pair.second.get(i).realmSet$imageFileName(pair.first.get(i));
        stickerPack.updateDataVersion();
        realm.commitTransaction();
    }

    /**
     * Any download error is reported as no internet connection.
     */
    private void onDownloadError(Throwable error) {
        if(error != null)
            DialogHelper.showCloseDialog(this, getString(com.dorrolor.stickery.R.string.no_internet));
    }

    /**
     * The unlock container is hidden for unlocked packs, using the same test as onFreeClick. For
     * locked ones the rewarded ad instance is created and wired to this listener only once, then a
     * load is requested and the container shown.
     */
    private void updateUnlockButton() {
        if (AppUtils.isPro() || stickerPack.realmGet$unlock_method() == null || stickerPack.realmGet$addSeen() || !(stickerPack.realmGet$unlock_method().toLowerCase().equals("ad") || stickerPack.realmGet$unlock_method().toLowerCase().equals("pro")))
            unlockContainer.setVisibility(View.GONE);
        else {
            if (rewardedAd == null) {
                rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
                rewardedAd.setRewardedVideoAdListener(this);
            }
            loadRewardedAd();
            unlockContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Artist packs share their stored URL, and an empty one shows an error. Other packs are copied
     * out of Realm into an unmanaged object because a managed Realm object can't be read on
     * another thread, and the upload runs on a new thread.
     */
    private void shareStickerPack() {
        if (isArtistPack) {
            if (stickerPack.realmGet$share_url() != null && !stickerPack.realmGet$share_url().equals("")) {
                shareLink(stickerPack.realmGet$share_url());
            } else
                DialogHelper.showCloseDialog(this, getResources().getString(com.dorrolor.stickery.R.string.error_on_share_pack_retry_later));
        } else {
            DialogHelper.showLoadingDialog(this, "");
            final StickerPack stickerPackUnmanaged = realm.copyFromRealm(stickerPack);
            new Thread(() -> shareSharedPack(stickerPackUnmanaged)).start();
        }
    }

    /**
     * Posts the pack built by generateSharedPack; on success it saves the returned share id and
     * shares the returned URL, while a response without a body only closes the progress dialog.
     */
    private void shareSharedPack(StickerPack stickerPackUnmanaged) {
        Call<SharePackResponseAPI> sharePackResponseCall = ApiClients.getStickerApi().sharePack(stickerPackUnmanaged.generateSharedPack());
        sharePackResponseCall.enqueue(new Callback<SharePackResponseAPI>() {
            @Override
            public void onFailure(Call<SharePackResponseAPI> call, Throwable t) {
                DialogHelper.showCloseDialog(DetailPackActivity.this, getResources().getString(com.dorrolor.stickery.R.string.error_on_share_pack_retry));
            }

            @Override
            public void onResponse(Call<SharePackResponseAPI> call, final Response<SharePackResponseAPI> response) {
                DialogHelper.dismissProgressDialog();
                if (response.body() != null) {
                    runOnUiThread(() -> {
                        realm.beginTransaction();
                        stickerPack.realmSet$share_id(response.body().share_id);
                        realm.commitTransaction();
                        shareLink(response.body().share_url);
                    });
                }
            }
        });
    }

    // Runs the action that was waiting for the interstitial ad to close
    private void executePendingAction() {
        // pendingAction keeps its value after running; each gated export sets it again just after
        // showing the ad.
        switch (pendingAction) {
            case 1:
                downloadTrayAndAddToWhatsApp();
                break;
            case 2:
                loadTelegramBotsAndExport();
                break;
            case 3:
                shareStickerPack();
                break;
            default:
                break;
        }
    }

    /**
     * Left empty: a failed load only shows up through onRewardTimeout while a show is waiting.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * A load that arrives while a show is waiting cancels the timeout, clears the flag and shows
     * the ad through showRewardAd, which now finds it loaded.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (rewardAdPending) {
            handler.removeCallbacksAndMessages(null);
            DialogHelper.dismissProgressDialog();
            rewardAdPending = false;
            showRewardAd();
        }
    }

    /**
     * After onRewarded has set addSeen this hides the unlock container; otherwise it requests a
     * fresh ad for the next attempt.
     */
    public void refreshRewardAd() {
        updateUnlockButton();
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        refreshRewardAd();
    }

    /**
     * Saves that the pack's ad was watched, which unlocks the pack for good, and lets the next
     * export skip the interstitial.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        realm.beginTransaction();
        stickerPack.realmSet$addSeen(true);
        realm.commitTransaction();
        rewardEarned = true;
    }

    /**
     * Fires only if no load arrived within REWARD_TIMEOUT_MS; clearing the flag keeps a later load
     * from opening the ad unasked.
     */
    private void onRewardTimeout() {
        if (rewardAdPending) {
            DialogHelper.dismissProgressDialog();
            rewardAdPending = false;
            showAdError();
        }
    }

}
