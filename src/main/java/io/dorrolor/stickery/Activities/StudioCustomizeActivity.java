/*
 * Builds the final sticker from an image passed in as bytes and saves it into a sticker pack. The
 * image first goes through an OpenCV pipeline on a worker thread: prepareSourceMats, then
 * splitOutlineLayers, then mergeLayers. That pipeline draws a coloured outline around the image's
 * opaque shape and produces a 512 x 512 preview, which onPreviewReady shows on the UI thread.
 * Border width, border colour and image filter each start a new render, and the later ones reuse
 * the shared borderWidth and borderColor fields. Text, emoji and image overlays are handled by a
 * PhotoEditorController, which is created on the first finished render. Saving flattens the
 * editor, writes the files, adds a Sticker to the pack in a Realm transaction and opens the pack
 * screen.
 */
package io.dorrolor.stickery.Activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.LinearLayoutButton;
import io.dorrolor.stickery.Views.MagicTextView;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorView;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorListener;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorController;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorItemType;
import io.dorrolor.stickery.Views.PhotoEditorView.PhotoEditorSaveCallback;
import io.dorrolor.stickery.WhatsApp.StickerContentProvider;
import io.dorrolor.stickery.adapters.StudioAdapter;
import io.dorrolor.stickery.fragments.AddTextDialog;
import io.dorrolor.stickery.fragments.OrnamentsDialog;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class StudioCustomizeActivity extends PurchaseActivity implements PhotoEditorListener, OrnamentsDialog.OrnamentListener {
    private PhotoEditorView photoEditor;
    LinearLayout textOptionsPanel;
    LinearLayout collectionPanel;
    LinearLayout borderOptionsPanel;
    LinearLayoutButton borderWidthButton;
    LinearLayoutButton borderColorButton;
    LinearLayoutButton changeTextButton;
    LinearLayoutButton selectColorButton;
    LinearLayoutButton selectFontButton;
    LinearLayoutButton selectBorderButton;
    OrnamentsDialog decorPicker;
    RecyclerView itemsRecyclerView;
    /**
     * Latest 512 x 512 preview, or null until the first render finishes; onSaveClicked does
     * nothing while it is null.
     */
    Bitmap renderedBitmap;
    Bitmap originalBitmap;
    /**
     * Input to every render. It is either originalBitmap or a filtered copy made from
     * originalBitmap, so filters never stack.
     */
    Bitmap filteredBitmap;
    StudioAdapter itemsAdapter;
    private InterstitialAd interstitialAd;
    RelativeLayout bannerContainer;
    StickerPack stickerPack;
    AdView bannerView;
    /**
     * Rebuilt from filteredBitmap at the start of every render by prepareSourceMats.
     */
    Mat sourceMat;
    Mat maskMat;
    /**
     * Stays null until onPreviewReady runs for the first time, so handlers that use it assume the
     * first render has completed.
     */
    private PhotoEditorController editorController;

    /**
     * The three values are written into channels 0, 1 and 2 of the outline layer. The default
     * draws a white border.
     */
    int[] borderColor = new int[]{255, 255, 255};
    int defaultBorderWidth = 12;
    /**
     * Width of the last completed render. Only onPreviewReady assigns it, so it lags behind a
     * render that is still running.
     */
    int borderWidth = defaultBorderWidth;
    /**
     * Inner text view of the selected text item, and its container. Both are cleared in
     * onItemReleased, which is why the text handlers check textBox for null.
     */
    private MagicTextView textBox = null;
    private View selectedView = null;

    private void renderInitialPreview() {
        // The default width of 12 is non-negative, so renderPreview draws it exactly as given.
        renderInBackground(defaultBorderWidth);
    }

    private void showTextInputDialog(View v) {
        // Pre-fills the dialog with the current text. The result is applied to selectedView, so a
        // text item must be selected.
        AddTextDialog.showWithText(this, textBox.getText().toString())
                .setListener(text -> setTextValue(text));
    }

    private void showTextColorOptions(View v) {
        showItemList(
                StickerCatalog.studioSecondaryColors(),
                item -> applyTextColor(item));
    }

    /**
     * Uses the same secondary colour list as text colour, but sends the chosen item to
     * applyTextBorder.
     */
    private void showTextBorderOptions(View v) {
        showItemList(
                StickerCatalog.studioSecondaryColors(),
                item -> applyTextBorder(item));
    }

    private void showFontOptions(View v) {
        showItemList(
                StickerCatalog.studioFonts(),
                item -> applyFont(item));
    }

    private void showBorderWidthOptions(View v) {
        showItemList(
                StickerCatalog.studioBorders(),
                item -> applyBorderWidth(item));
    }

    private void showBorderColorOptions(View v) {
        showItemList(
                StickerCatalog.studioColors(),
                item -> applyBorderColor(item));
    }

    private void showFilterOptions(View v) {
        showItemList(
                StickerCatalog.studioFilters(),
                item -> applyImageFilter(item));
    }

    private void showAddTextOptions(View v) {
        editorController.clearSelection();
        AddTextDialog.show(StudioCustomizeActivity.this)
                .setListener(text -> applyPhotoText(text));
    }

    private void onSaveClicked(View v) {
        // Null until the first render is posted, so a tap before the preview exists is ignored.
        if (renderedBitmap == null) {
            return;
        }
        // Non-pro users with a loaded interstitial see the ad first; the save then runs from
        // onAdClosed in setupInterstitialAd. Every other case saves straight away.
        if (!AppUtils.isPro() && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            saveStickerToPack();
        }
    }

    // Generates the processed bitmap using custom parameters
    private Bitmap buildFilteredBitmap(int[] borderColor, int borderWidth, int blurSize, int outputWidth, int outputHeight) {
        // The mats are rebuilt from filteredBitmap on each call, so the current filter is always
        // part of the outline input.
        prepareSourceMats(filteredBitmap);
        ArrayList<Mat> outlineMats = splitOutlineLayers(borderColor, borderWidth, blurSize);

        // Merge layers
        return mergeLayers(outlineMats, outputWidth, outputHeight);
    }

    private boolean checkProAccess(StudioItem item) {
        // A pro-only item opens the upgrade screen for non-pro users and returns false, so the
        // caller drops the selection.
        if (item.isPro && !AppUtils.isPro()) {
            startActivity(new Intent(this, ProVersionActivity.class));
            return false;
        }
        return true;
    }

    /**
     * The first Mat sets the canvas size, and every later layer is drawn at the origin on top of
     * it. The list must not be empty. The result is stretched to outputWidth x outputHeight whatever
     * the source aspect ratio.
     */
    private Bitmap mergeLayers(ArrayList<Mat> outlineMats, int outputWidth, int outputHeight) {
        Canvas canvas = null;
        Bitmap finalBitmap = null;
        for (Mat layerMat : outlineMats) {
            // ARGB_4444 stores 4 bits per channel, so the layers lose colour depth before they are
            // merged.
            Bitmap layerBitmap = Bitmap.createBitmap(layerMat.cols(), layerMat.rows(), Bitmap.Config.ARGB_4444);
            Utils.matToBitmap(layerMat, layerBitmap, true);
            if (canvas == null) {
                finalBitmap = Bitmap.createBitmap(layerBitmap.getWidth(), layerBitmap.getHeight(), layerBitmap.getConfig());
                canvas = new Canvas(finalBitmap);
            }
            canvas.drawBitmap(layerBitmap, 0, 0, null);
        }
        return Bitmap.createScaledBitmap(finalBitmap, outputWidth, outputHeight, true);
    }

    private ArrayList<Mat> splitOutlineLayers(int[] borderColor, int borderWidth, int blurSize) {
        // ---- Outline
        Mat dst;
        Mat outlineLayer;
        Mat bodyLayer;
        ArrayList<Mat> mats = new ArrayList<>();
        Mat paddedSource = new Mat();
        Mat paddedMask = new Mat();
        // A width of 0 gives one unpadded layer of the source as it is, with no outline or blur.
        if (borderWidth == 0) {
            bodyLayer = sourceMat.clone();
            mats.add(bodyLayer);
        } else {
            // Pads by width + 3 on every side with zeros, which are transparent, so the dilated
            // outline has room past the image edges. For example, width 12 turns a 200 x 200 image
            // into 230 x 230.
            Core.copyMakeBorder(sourceMat, paddedSource, borderWidth + 3, borderWidth + 3, borderWidth + 3, borderWidth + 3, Core.BORDER_CONSTANT);
            // The mask gets the same padding so it stays pixel-aligned with paddedSource.
            Core.copyMakeBorder(maskMat, paddedMask, borderWidth + 3, borderWidth + 3, borderWidth + 3, borderWidth + 3, Core.BORDER_CONSTANT);
            // Adding outline layer
            Mat shrunkenMask = paddedMask.clone();
            dst = paddedMask;
            // An elliptical kernel of borderWidth x borderWidth grows the opaque region by about
            // half that size on each side, which gives the outline its thickness.
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(borderWidth, borderWidth));
            Imgproc.dilate(paddedMask, paddedMask, kernel);
            // dst and paddedMask are the same Mat, so the channel overwrite below recolours
            // the padded, kernel-processed mask in place and turns it into the outline layer.
            List<Mat> channels = new ArrayList<>();
            Core.split(dst, channels);
            // Only the colour channels are overwritten. Channel 3, the alpha taken from the
            // dilated mask, keeps the grown silhouette shape, so the outline is a solid colour in
            // that shape.
            channels.get(0).setTo(new Scalar(borderColor[0]));
            channels.get(1).setTo(new Scalar(borderColor[1]));
            channels.get(2).setTo(new Scalar(borderColor[2]));
            Core.merge(channels, dst);

            // Source clipped to the shrunken mask
            Mat erodeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5));
            // The 5 x 5 erosion trims about 2 px from the edge, so the sharp copy sits just inside
            // the blurred body and hides its rough fringe.
            Imgproc.erode(shrunkenMask, shrunkenMask, erodeKernel);
            Mat clippedSource = new Mat();
            // clippedSource starts empty, so pixels outside the eroded mask stay zero and
            // transparent.
            paddedSource.copyTo(clippedSource, shrunkenMask);

            // Outline layer
            outlineLayer = paddedMask;
            // OpenCV's medianBlur needs an odd kernel size, so blurSize must be odd; renderPreview
            // passes 9. The blur rounds off the outline's jagged edge.
            Imgproc.medianBlur(outlineLayer, outlineLayer, blurSize);

            // Body
            bodyLayer = paddedSource;
            // The body is blurred in place as well. Only its edge shows, because the sharp clipped
            // copy is drawn over the interior.
            Imgproc.medianBlur(bodyLayer, bodyLayer, blurSize);
            // List order is draw order in mergeLayers: outline at the bottom, blurred body in the
            // middle, sharp clipped source on top.
            mats.add(outlineLayer);
            mats.add(bodyLayer);
            mats.add(clippedSource);
        }
        return mats;
    }

    // Panels Animation
    private void showBorderPanel(View v) {
        animatePanel(true, borderOptionsPanel);
    }


    private void setupInterstitialAd(){
        // Loaded once in onCreate. Its close listener is the save path for non-pro users who saw
        // the ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                saveStickerToPack();
            }
        });
    }

    private void showItemList(ArrayList<StudioItem> items, StudioAdapter.StudioItemListener listener) {
        // Each call builds a new adapter for the shared horizontal list and slides the collection
        // panel up, so only the last catalog shown is active.
        itemsAdapter = new StudioAdapter(StudioCustomizeActivity.this, items, listener);
        LinearLayoutManager llm = new LinearLayoutManager(StudioCustomizeActivity.this, LinearLayoutManager.HORIZONTAL, false);
        itemsRecyclerView.setLayoutManager(llm);
        itemsRecyclerView.setAdapter(itemsAdapter);
        animatePanel(true, collectionPanel);
    }

    private void hideBorderPanel(View v) {
        animatePanel(false, borderOptionsPanel);
    }

    private void setTextValue(String text){
        // Edits selectedView, the item container, and not textBox.
        editorController.editText(selectedView, text);
    }

    private void hideTextPanel(View v) {
        animatePanel(false, textOptionsPanel);
        // Hiding the text panel also deselects the item in the editor.
        editorController.clearSelection();
    }

    private void applyTextColor(StudioItem item) {
        if (!checkProAccess(item)) {
            return;
        }
        if (textBox != null) {
            // A null colour is set as fully transparent white; its alpha byte is 00, which hides
            // the text fill.
            if (item.color != null)
                textBox.setTextColor(Color.parseColor(item.color));
            else
                textBox.setTextColor(Color.parseColor("#00FFFFFF"));
        }
    }

    private void hideCollectionPanel(View v) {
        animatePanel(false, collectionPanel);
    }

    private void applyTextBorder(StudioItem item) {
        if (!checkProAccess(item)) {
            return;
        }
        if (textBox != null) {
            // A colour sets a 3 px stroke. A null colour sets the width to 0, which removes the
            // stroke.
            if (item.color != null)
                textBox.setBorder(3f, Color.parseColor(item.color));
            else
                textBox.setBorder(0f, Color.parseColor("#00FFFFFF"));
            textBox.invalidate();
        }
    }

    private void openOrnamentsOptions(View v) {
        // The fragment instance is reused, so showing it while it is already added is skipped.
        if (decorPicker.isAdded() || decorPicker.isVisible())
            return;
        decorPicker.show(getSupportFragmentManager(), decorPicker.getTag());
    }

    private void applyFont(StudioItem item) {
        if (!checkProAccess(item)) {
            return;
        }
        if (textBox != null) {
            // item.font is a font asset name, in the same form as the "lato-black.ttf" default set
            // in onItemAdded.
            textBox.setCustomTypeFace(item.font);
        }
    }

    // Render a preview of the processed image with custom parameters
    private void renderPreview(int newBorderWidth) {
        // Three cases. A value of 0 or more is drawn as given. A value of -1, from a colour
        // change, keeps the current width but falls back to 12 when it is 0, so a colour change
        // always shows a border. A value of -2, from a filter change, keeps the current width even
        // when it is 0.
        int borderWidthToDraw = newBorderWidth >= 0 ? newBorderWidth : borderWidth;
        if(newBorderWidth == -1){
            if(borderWidthToDraw == 0)
                borderWidthToDraw = defaultBorderWidth;
        }
        // The blur size is fixed at 9 and the preview at 512 x 512, the size saved stickers are
        // scaled to.
        renderedBitmap = buildFilteredBitmap(borderColor, borderWidthToDraw, 9, 512, 512);
        // View updates must happen on the UI thread, so the result is posted back there, with the
        // width drawn, which becomes the current one.
        final int renderedWidth = borderWidthToDraw;
        runOnUiThread(() -> onPreviewReady(renderedWidth));
    }

    private void applyBorderWidth(StudioItem item) {
        if (!checkProAccess(item)) {
            return;
        }
        // Picking the width already shown starts no render and no progress dialog.
        if (borderWidth != item.width) {
            renderInBackground(item.width);
        }
    }

    private void applyPhotoText(String text) {
        // New text starts white; onItemAdded then applies the default border, colour and font.
        editorController.addText(text, Color.parseColor("#ffffff"));
    }

    private void saveStickerToPack() {
        // One generated name is the stem for the sticker file and any tray files, so they stay
        // related.
        final String baseName = AppUtils.generateUniqueName();
        DialogHelper.showProgressDialog(StudioCustomizeActivity.this, "", true);
        editorController.saveAsBitmap(new PhotoEditorSaveCallback(){

            @Override
            public void onSaveSuccess(Bitmap resultBitmap) {
                // The flattened editor output, with overlays, is scaled to 512.
                Bitmap resizedBitmap = BitmapUtils.scaleBitmap(resultBitmap, 512);
                photoEditor.getSource().setImageBitmap(resizedBitmap);
                // The name written here has to match the imageFileName stored below.
                StickerCache.saveWebpToDir(resizedBitmap, stickerPack.realmGet$identifier(), baseName);
                // Creating the sticker, linking it to the pack and bumping the data version all
                // commit together.
                realm.beginTransaction();
                RealmList<String> emojis = new RealmList<>();
                emojis.add("\uD83D\uDE01");
                Sticker sticker = realm.createObject(Sticker.class);
                sticker.realmSet$emojis(emojis);
                sticker.realmSet$imageFileName(baseName + ".webp");
                sticker.realmSet$sticker_pack_id(stickerPack.realmGet$identifier());
                stickerPack.realmGet$stickers().add(sticker);
                // A size of 1 after the add means the pack was empty. Its first sticker becomes
                // the tray icon and gets a PNG and a high-quality WebP tray copy.
                if (stickerPack.realmGet$stickers().size() == 1) {
                    sticker.realmSet$is_tray_icon(true);
                    final String trayImageFileName = baseName + "-tray.png";
                    final String hqTrayImageFileName = baseName + "-hq-tray.png";
                    StickerCache.savePngToDir(resizedBitmap, stickerPack.realmGet$identifier(), trayImageFileName);
                    StickerCache.saveWebpToDir(resizedBitmap, stickerPack.realmGet$identifier(), hqTrayImageFileName);
                    stickerPack.realmSet$trayImageFile(trayImageFileName);
                    stickerPack.realmSet$hqTrayImageFile(hqTrayImageFileName);
                }
                stickerPack.updateDataVersion();
                realm.commitTransaction();
                int doneStickers = AppUtils.getInt("done_stickers");
                AppUtils.putInt("done_stickers", ++doneStickers);
                // Runs after the commit, so the provider sees the new sticker.
                StickerContentProvider.updateStickerPack(stickerPack);
                DialogHelper.dismissProgressDialog();
                Intent intent = new Intent(StudioCustomizeActivity.this, DetailPackActivity.class);
                intent.putExtra("stickerPackId", stickerPack.realmGet$identifier());
                // CLEAR_TOP returns to an existing pack screen in the back stack instead of
                // stacking another one; finish then closes this editor.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSaveFailure(Exception exception) {
                // On failure nothing is written to Realm or to files, and the user can tap save
                // again.
                DialogHelper.dismissProgressDialog();
                DialogHelper.showCloseDialog(StudioCustomizeActivity.this, getString(R.string.an_error_occurred_retry));
            }
        });
    }

    private void renderInBackground(final int newBorderWidth) {
        // The dialog is dismissed in onPreviewReady once the render has been posted back.
        DialogHelper.showProgressDialog(StudioCustomizeActivity.this, "", true);
        // Each call starts its own thread. The thread runs renderPreview, which assigns
        // renderedBitmap and posts onPreviewReady.
        Runnable runnable = () -> {
            renderPreview(newBorderWidth);
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void applyBorderColor(StudioItem item) {
        if (!checkProAccess(item)) {
            return;
        }
        // Must yield three channel values, since splitOutlineLayers reads indexes 0 to 2.
        borderColor = AppUtils.parseColorToRgb(item.color);
        // -1 keeps the current width, or 12 when the current width is 0; see renderPreview.
        renderInBackground(-1);
    }

    private void prepareSourceMats(Bitmap srcBitmap) {
        sourceMat = new Mat();
        maskMat = new Mat();
        // OpenCV's bitmapToMat gives a four-channel RGBA Mat, so channels 0 to 2 are colour and
        // channel 3 is alpha.
        Utils.bitmapToMat(srcBitmap, sourceMat);
        List<Mat> channels = new ArrayList<>();
        Core.split(sourceMat, channels);
        channels.get(0).setTo(new Scalar(255));
        channels.get(1).setTo(new Scalar(255));
        channels.get(2).setTo(new Scalar(255));
        // The mask is white everywhere with the source's alpha, so it marks the image's opaque
        // shape.
        Core.merge(channels, maskMat);
    }

    private void animatePanel(boolean show, final View panel) {
        // The tag holds "true" or "false" for the panel's state, so a request for the state it
        // already has is ignored. The layout must set a tag, since equals is called on it.
        if (panel.getTag().equals(show ? "true" : "false")) return;
        ValueAnimator animator = null;
        if (!show)
            animator = ValueAnimator.ofFloat(0, AppUtils.dpToPx(-90));
        else
            animator = ValueAnimator.ofFloat(AppUtils.dpToPx(-90), 0);

        animator.addUpdateListener(valueAnimator -> {
            float val = (float) valueAnimator.getAnimatedValue();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            layoutParams.bottomMargin = (int) val;
            panel.setLayoutParams(layoutParams);
            // The tag changes on the first animation frame. A second call during those 150 ms sees
            // the new state.
            panel.setTag(show ? "true" : "false");
        });
        animator.setDuration(150);
        animator.start();
    }

    private void applyImageFilter(StudioItem item) {
        if (!checkProAccess(item)) return;

        if (item.imageFilter != null) {
            jp.co.cyberagent.android.gpuimage.GPUImage gpu = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
            // The filter always starts from originalBitmap, so a new filter replaces the previous
            // one instead of stacking on it.
            gpu.setImage(originalBitmap);
            gpu.setFilter(item.imageFilter);
            filteredBitmap = gpu.getBitmapWithFilterApplied();
            // -2 keeps the current border width, including 0; see renderPreview.
            renderInBackground(-2);
        } else {
            // A null filter restores the unfiltered image.
            filteredBitmap = originalBitmap;
            renderInBackground(-2);
        }
    }

    // Must be executed within UI Thread
    private void onPreviewReady(int newBorderWidth) {
        photoEditor.getSource().setImageBitmap(renderedBitmap);
        DialogHelper.dismissProgressDialog();
        // Built only once, after the first preview is in place, and the activity is registered as
        // the listener for item events.
        if (editorController == null) {
            PhotoEditorController.PhotoEditorBuilder photoEditorBuilder = new PhotoEditorController.PhotoEditorBuilder(StudioCustomizeActivity.this, photoEditor);
            photoEditorBuilder.setTextScaling(true);
            editorController = photoEditorBuilder.build();
            editorController.setListener(StudioCustomizeActivity.this);
        }
        // The width drawn becomes the current width only now, once the result is shown.
        borderWidth = newBorderWidth;
        DialogHelper.dismissProgressDialog();
    }

    private void confirmExit(View v) {
        // Calls the superclass directly, which skips the unsaved-items check in onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void onOrnamentChosen(String emoji, Bitmap bitmap) {
        // A bitmap takes priority; the emoji is added only when no bitmap is given.
        if(bitmap != null){
            editorController.addImage(bitmap);
            return;
        }
        editorController.addEmoji(emoji);
    }

    @Override
    public void onAllPanelsClosed() {
        animatePanel(false, textOptionsPanel);
        animatePanel(false, collectionPanel);
    }

    @Override
    public void onBackPressed() {
        if (editorController != null) {
            List<View> items = editorController.items;
            // A confirmation is shown only when the editor holds at least one item. The cancel
            // option has no listener, so it only closes the dialog.
            if (items != null && items.size() > 0) {
                DialogHelper.showConfirmDialog(StudioCustomizeActivity.this,
                        getResources().getString(R.string.sure_to_leave_text),
                        getResources().getString(R.string.atention),
                        DialogHelper.createOptionView(getResources().getString(R.string.yes).toUpperCase(), 1,
                                v -> confirmExit(v)),
                        DialogHelper.createOptionView(getResources().getString(R.string.cancel).toUpperCase(), 2,
                                null));
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_studio_customize);

        decorPicker = new OrnamentsDialog();
        decorPicker.setOnOrnamentChosenListener(this);
        ImageViewButton back = findViewById(R.id.back);
        photoEditor = findViewById(R.id.photoEditorView);
        itemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        borderOptionsPanel = findViewById(R.id.submenu_border_options);
        textOptionsPanel = findViewById(R.id.submenu_text_options);
        collectionPanel = findViewById(R.id.submenu_collection);
        LinearLayoutButton changeFilterButton = findViewById(R.id.open_filter_options);
        LinearLayoutButton openOrnamentsButton = findViewById(R.id.open_ornaments_options);
        LinearLayoutButton openBorderOptionsButton = findViewById(R.id.open_border_options);
        LinearLayoutButton closeBorderOptionsButton = findViewById(R.id.close_border_options);
        LinearLayoutButton addTextButton = findViewById(R.id.add_text_option);
        LinearLayoutButton closeTextButton = findViewById(R.id.close_text_options);
        LinearLayoutButton closeFiltersButton = findViewById(R.id.close_submenu);
        borderWidthButton = findViewById(R.id.select_border_width);
        borderColorButton = findViewById(R.id.select_border_color);
        changeTextButton = findViewById(R.id.change_text);
        selectFontButton = findViewById(R.id.select_font);
        selectBorderButton = findViewById(R.id.select_border);
        selectColorButton = findViewById(R.id.select_color);
        back.setOnClickListener(v -> onBackButtonClicked(v));
        Bundle extras = getIntent().getExtras();
        // Both this extra and the image bytes are required. They come from StudioMainActivity,
        // which encodes the image as PNG.
        String stickerPackId = extras.getString("stickerPackId");
        stickerPack = StickerCatalog.findStickerPackByIdentifier(realm, stickerPackId);

        final byte[] imageBytes = getIntent().getByteArrayExtra("stickerImageByteArray");
        originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        filteredBitmap = originalBitmap;
        // The OpenCV native library has to be loaded before the render thread below creates any
        // Mat.
        org.opencv.android.OpenCVLoader.initDebug();
        // Render the initial preview with the default border width off the UI thread
        DialogHelper.showProgressDialog(StudioCustomizeActivity.this, "", true);
        Runnable runnable = () -> {
            renderInitialPreview();
        };
        Thread thread = new Thread(runnable);
        thread.start();

        addTextButton.setOnClickListener(v -> showAddTextOptions(v));
        findViewById(R.id.save).setOnClickListener(v -> onSaveClicked(v));
        openBorderOptionsButton.setOnClickListener(v -> showBorderPanel(v));
        closeBorderOptionsButton.setOnClickListener(v -> hideBorderPanel(v));
        closeTextButton.setOnClickListener(v -> hideTextPanel(v));
        closeFiltersButton.setOnClickListener(v -> hideCollectionPanel(v));
        // Set up on every create, but only shown to non-pro users in onSaveClicked.
        setupInterstitialAd();
        bannerContainer = findViewById(R.id.bannerContainer);
        bannerView = findViewById(R.id.bannerView);
        openOrnamentsButton.setOnClickListener(v -> openOrnamentsOptions(v));
        changeTextButton.setOnClickListener(v -> showTextInputDialog(v));
        selectColorButton.setOnClickListener(v -> showTextColorOptions(v));
        selectBorderButton.setOnClickListener(v -> showTextBorderOptions(v));
        selectFontButton.setOnClickListener(v -> showFontOptions(v));
        borderWidthButton.setOnClickListener(v -> showBorderWidthOptions(v));
        borderColorButton.setOnClickListener(v -> showBorderColorOptions(v));
        changeFilterButton.setOnClickListener(v -> showFilterOptions(v));
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the open list when the activity returns to the foreground, for example from the
        // upgrade screen.
        if (itemsAdapter != null)
            itemsAdapter.notifyDataSetChanged();
        // Non-pro users get a banner request; pro users have the banner area removed.
        if (!AppUtils.isPro()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemAdded(View addedView, PhotoEditorItemType itemType, int position) {
        // A new text item gets the default style (3 px black border, white text, lato-black font),
        // becomes the selection and opens the text panel. Any other item clears the selection.
        if (addedView != null && itemType == PhotoEditorItemType.TEXT) {
            textBox = addedView.findViewById(R.id.boxContent);
            textBox.setBorder(3f, Color.parseColor("#000000"));
            textBox.setTextColor(Color.parseColor("#FFFFFF"));
            textBox.setCustomTypeFace("lato-black.ttf");
            textBox.invalidate();
            selectedView = addedView;
            animatePanel(true, textOptionsPanel);
        } else {
            editorController.clearSelection();
            animatePanel(false, textOptionsPanel);
        }
    }

    @Override
    public void onItemReleased(PhotoEditorItemType itemType, int position) {
        // Releasing an item closes both panels and clears both references, so later text actions
        // do nothing until another text item is selected.
        animatePanel(false, textOptionsPanel);
        animatePanel(false, collectionPanel);
        selectedView = null;
        textBox = null;
    }

    @Override
    public void onItemSelected(View selectedView, PhotoEditorItemType itemType) {
        // A null view is ignored. A non-text item still becomes selectedView but closes the text
        // panel, and leaves textBox as it was.
        if (selectedView != null) {
            this.selectedView = selectedView;
            if (itemType == PhotoEditorItemType.TEXT) {
                textBox = selectedView.findViewById(R.id.boxContent);
                animatePanel(true, textOptionsPanel);
            } else {
                animatePanel(false, textOptionsPanel);
            }
        }
    }

    @Override
    public void onItemEditStarted(PhotoEditorItemType itemType) {

    }

    @Override
    public void onItemEditEnded(PhotoEditorItemType itemType) {

    }
}
