/*
 * Lets the user pick a cut-out shape and crop the positioned photo to it, producing a PNG sticker
 * for the customize screen. The photo from the image_path extra sits in a pan-and-zoom view under
 * an overlay built from the current shape; the overlay is black outside the shape and clear
 * inside, and it is rebuilt whenever a shape is applied. Tapping next snapshots the view on the UI
 * thread. A worker thread then scales the snapshot to the shape, masks it by the shape's alpha,
 * trims empty borders, scales to 512 and PNG-encodes it before posting back to the UI thread. A
 * pro shape picked by a non-pro user is parked in pendingItem and applied on the first layout
 * after a resume that finds the user pro.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrolor.stickery.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TouchImageView;
import io.dorrolor.stickery.Views.TypefacedTextView;
import io.dorrolor.stickery.adapters.StudioAdapter;
import io.dorrolor.stickery.c.StickerCatalog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;

public class StudioShapesActivity extends PurchaseActivity {
    /**
     * Pan-and-zoom view holding the photo; its drawing cache, not sourceBitmap, is what gets
     * cropped.
     */
    TouchImageView imageView;
    /**
     * Overlay drawn over imageView; its laid-out size sets the mask size, so the mask can only be
     * built after layout.
     */
    ImageView shapeImageView;
    RecyclerView itemsRecyclerView;
    RelativeLayout bannerContainer;
    AdView bannerView;
    TypefacedTextView nextButton;
    StickerPack stickerPack;
    StudioAdapter adapter;
    Bitmap sourceBitmap;
    /**
     * Current shape, already shrunk to 80% and padded back to its drawable size; it starts as the
     * circle and changes only in applyShape.
     */
    Bitmap shapeBitmap;
    /**
     * Pro shape chosen before upgrading; onResume clears it unless the user is pro by then.
     */
    StudioItem pendingItem;

    /**
     * Crops away empty edge rows and columns, where a row or column is empty only when every pixel
     * equals 0. Top and left scan forward, bottom and right scan backward, each stopping at the
     * first non-empty line. For example, a 10x10 bitmap whose non-zero pixels lie only in rows
     * 3..6 and columns 2..9 comes back as 8x4. A bitmap with no non-zero pixel is returned at full
     * size.
     */
    public static Bitmap trimTransparentBorders(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int top = 0;
        int bottom = height - 1;

        int[] emptyRow = new int[width];
        int[] currentRow = new int[width];
        Arrays.fill(emptyRow, 0);

        for (int y = top; y < height; y++) {
            bitmap.getPixels(currentRow, 0, width, 0, y, width, 1);
            if (!Arrays.equals(emptyRow, currentRow)) {
                top = y;
                break;
            }
        }

        // Searches upward from the last row down to top. If nothing is found, the bitmap is empty
        // and bottom stays at the last row.
        for (int y = height-1; y >= top; y--) {
            bitmap.getPixels(currentRow, 0, width, 0, y, width, 1);
            if (!Arrays.equals(emptyRow, currentRow)) {
                bottom = y;
                break;
            }
        }

        int left = 0;
        int right = width - 1;

        int[] emptyColumn = new int[height];
        int[] currentColumn = new int[height];
        Arrays.fill(emptyColumn, 0);

        for (int x = left; x < width; x++) {
            // With a stride of 1 and a width of 1, this reads column x from top to bottom into
            // currentColumn.
            bitmap.getPixels(currentColumn, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(emptyColumn, currentColumn)) {
                left = x;
                break;
            }
        }

        // If no non-empty column is found here, right stays at the last column.
        for (int x = width-1; x >= left; x--) {
            bitmap.getPixels(currentColumn, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(emptyColumn, currentColumn)) {
                right = x;
                break;
            }
        }

        // Width and height are inclusive spans, for example left=2 and right=9 give 8 columns.
        return Bitmap.createBitmap(bitmap, left, top, right-left+1, bottom-top+1);
    }
    /**
     * Runs on the UI thread; it closes the progress dialog opened by onCropClicked and hands the
     * pack identifier and the PNG bytes to the customize screen as extras.
     */
    private void openCustomizeScreen(byte[] stickerImageByteArray) {
        DialogHelper.dismissProgressDialog();
        Intent intent = new Intent(StudioShapesActivity.this, StudioCustomizeActivity.class);
        intent.putExtra("stickerPackId", stickerPack.realmGet$identifier());
        intent.putExtra("stickerImageByteArray", stickerImageByteArray);
        startActivity(intent);
    }
    private void showImageReadError() {
        DialogHelper.dismissProgressDialog();
        DialogHelper.showCloseDialog(this, this.getString(R.string.image_not_read));
    }
    /**
     * Runs on the worker thread started by onCropClicked, so all UI work is posted back with
     * runOnUiThread. The shape is read from the field at crop time; composeStickerImage pads only
     * its own copy, so the field keeps its size.
     */
    private void cropAndEncodeSticker(Bitmap snapshot) {
        Bitmap croppedBitmap = composeStickerImage(snapshot, shapeBitmap);

        if (croppedBitmap != null) {
            // The result goes through scaleBitmap with 512 before encoding; PNG keeps transparency
            // and ignores the quality value.
            final Bitmap stickerBitmap = BitmapUtils.scaleBitmap(croppedBitmap, 512);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stickerBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] stickerImageByteArray = stream.toByteArray();
            runOnUiThread(() -> openCustomizeScreen(stickerImageByteArray));
        } else
            runOnUiThread(() -> showImageReadError());
    }

    private void onBackClicked(View v) {
        finish();
    }
    private void onCropClicked(View v) {
        DialogHelper.showProgressDialog(this, getResources().getString(R.string.cropping), true);
        // The view is read here on the UI thread. Toggling the drawing cache off and on drops any
        // stale cache, so the snapshot reflects the current pan and zoom.
        imageView.setDrawingCacheEnabled(false);
        imageView.setDrawingCacheEnabled(true);
        // The cache bitmap is copied because the view may recycle or rebuild its cache.
        Bitmap snapshot = Bitmap.createBitmap(imageView.getDrawingCache());
        // The OpenCV work and the encoding run off the UI thread; the progress dialog stays up
        // until a result is posted back.
        Runnable runnable = () -> cropAndEncodeSticker(snapshot);
        new Thread(runnable).start();
    }
    /**
     * A pro shape is not applied for a non-pro user; it is stored and the upgrade screen is
     * opened, and onResume decides on return whether to apply it or drop it.
     */
    private void onShapeSelected(StudioItem item) {
        if (item.isPro && !AppUtils.isPro()) {
            pendingItem = item;
            startActivity(new Intent(this, ProVersionActivity.class));
        } else
            applyShape(item);
    }
    /**
     * Finds the drawable named by item.shape_image_name in this app's package, shrinks it with
     * scaleAndPad and rebuilds the overlay at once. Unlike onCreate it does not wait for layout,
     * so it relies on shapeImageView already having its size.
     */
    private void applyShape(StudioItem item) {
        Resources resources = getResources();
        int drawableId = getResources().getIdentifier(item.shape_image_name, "drawable", getApplicationInfo().packageName);
        Bitmap shapeImage = BitmapFactory.decodeResource(resources, drawableId);
        shapeBitmap = scaleAndPad(shapeImage);
        updateShapeImage();
    }
    /**
     * Draws the bitmap over an opaque black fill, so every pixel ends with alpha 255 and
     * transparent areas of the snapshot become black; afterwards only the shape's alpha decides
     * what is see-through.
     */
    public Bitmap withOpaqueBackground(Bitmap bitmap) {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawARGB(255, 0, 0, 0);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return newBitmap;
    }
    /**
     * Builds the on-screen overlay: the shape is scaled to toBitmapWidth keeping its aspect ratio,
     * then padded top and bottom to toBitmapHeight. For example, a 500x500 shape and a 1080x1200
     * view give a scale of 2.16, a 1080x1080 shape, and 60 transparent rows above and below it.
     */
    public Bitmap buildShapeMask(Bitmap bitmap, int toBitmapWidth, int toBitmapHeight) {
        Mat finalMat = new org.opencv.core.Mat();
        Mat shapeMat = new org.opencv.core.Mat();

        int bitmapWidth = bitmap.getWidth();
        float scaleFactor = (float)toBitmapWidth / (float)bitmapWidth;
        int newHeight = (int)((float)bitmap.getHeight() * scaleFactor);

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, toBitmapWidth, newHeight, true);

        Bitmap mask = padBitmap(newBitmap, 0, toBitmapHeight - newHeight);

        org.opencv.android.Utils.bitmapToMat(mask, shapeMat);

        List<org.opencv.core.Mat> channels = new ArrayList<org.opencv.core.Mat>();
        org.opencv.core.Core.split(shapeMat, channels);
        // Forcing the colour channels of the RGBA Mat to 255 leaves the alpha channel as the only
        // carrier of the shape.
        channels.get(0).setTo(new org.opencv.core.Scalar(255.0));

        channels.get(1).setTo(new org.opencv.core.Scalar(255.0));
        channels.get(2).setTo(new org.opencv.core.Scalar(255.0));

        org.opencv.core.Core.merge(channels, shapeMat);

        // Inverting against opaque white turns the shape into a cut-out overlay
        org.opencv.core.Mat white = new org.opencv.core.Mat(shapeMat.rows(), shapeMat.cols(), org.opencv.core.CvType.CV_8UC4, org.opencv.core.Scalar.all(255.0));
        // White minus the shape zeroes the colour and inverts alpha: a pixel inside the shape with
        // alpha 255 becomes fully transparent, while padding and surroundings with alpha 0 become
        // opaque black.
        org.opencv.core.Core.subtract(white, shapeMat, finalMat);

        Bitmap res = Bitmap.createBitmap(finalMat.cols(), finalMat.rows(), Bitmap.Config.ARGB_4444);
        org.opencv.android.Utils.matToBitmap(finalMat, res, true);

        return res;
    }
    /**
     * Cuts the opaque snapshot to the shape. Both bitmaps must be the same size, which
     * composeStickerImage ensures by padding. copyTo writes into a freshly allocated res, which
     * OpenCV zero-fills when a mask is given, so pixels the mask excludes stay 0 and later count
     * as empty in trimTransparentBorders.
     */
    public Bitmap applyShapeMask(Bitmap scaledOpaqueBg, Bitmap shapeBitmap) {
        Mat res = new org.opencv.core.Mat();
        Mat scaledOpaqueBgMat = new org.opencv.core.Mat();
        Mat shapeMat = new org.opencv.core.Mat();

        org.opencv.android.Utils.bitmapToMat(scaledOpaqueBg, scaledOpaqueBgMat);
        org.opencv.android.Utils.bitmapToMat(shapeBitmap, shapeMat);

        List<org.opencv.core.Mat> channels = new ArrayList<org.opencv.core.Mat>();
        org.opencv.core.Core.split(shapeMat, channels);
        // As in buildShapeMask, the colour channels are set to 255 so the shape's alpha is the
        // only channel of the mask that can be zero.
        channels.get(0).setTo(new org.opencv.core.Scalar(255.0));

        channels.get(1).setTo(new org.opencv.core.Scalar(255.0));
        channels.get(2).setTo(new org.opencv.core.Scalar(255.0));

        org.opencv.core.Core.merge(channels, shapeMat);

        scaledOpaqueBgMat.copyTo(res, shapeMat);

        Bitmap bitmapRes = Bitmap.createBitmap(res.cols(), res.rows(), Bitmap.Config.ARGB_4444);
        org.opencv.android.Utils.matToBitmap(res, bitmapRes, true);

        return bitmapRes;
    }
    /**
     * Returns a transparent bitmap padX wider and padY taller with the source centred; an odd pad
     * gives a fractional offset, for example padY 5 draws the source at y 2.5.
     */
    public Bitmap padBitmap(Bitmap bitmap, int padX, int padY) {
        Bitmap bmpWithBackground = Bitmap.createBitmap(bitmap.getWidth() + padX,
                bitmap.getHeight() + padY, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bmpWithBackground);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawBitmap(bitmap, (float)padX / 2f, (float)padY / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));

        return bmpWithBackground;
    }
    /**
     * Shrinks to 80% and pads back to the original size, which leaves a transparent 10% margin on
     * every side. For example, 500x400 becomes 400x320, drawn at (50, 40) inside a 500x400 bitmap.
     */
    public Bitmap scaleAndPad(Bitmap original) {
        int w = original.getWidth();
        int h = original.getHeight();

        int scaledW = (int)((float)w * 0.8);
        int scaledH = (int)((float)h * 0.8);

        Bitmap scaledOriginal = Bitmap.createScaledBitmap(original, scaledW, scaledH, true);

        return padBitmap(scaledOriginal, w - scaledW, h - scaledH);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio_shapes);

        // OpenCV has to be loaded before buildShapeMask or applyShapeMask creates any Mat.
        org.opencv.android.OpenCVLoader.initDebug();

        ImageViewButton backButton = findViewById(R.id.back);
        imageView = findViewById(R.id.image);
        shapeImageView = findViewById(R.id.shape_image);
        itemsRecyclerView = findViewById(R.id.itemsRecyclerView);
        bannerContainer = findViewById(R.id.bannerContainer);
        bannerView = findViewById(R.id.bannerView);

        String stickerPackIdentifier = getIntent().getExtras().getString("stickerPackId");
        stickerPack = StickerCatalog.findStickerPackByIdentifier(realm, stickerPackIdentifier);

        // The circle is the starting shape until one is picked from the list.
        shapeBitmap = scaleAndPad(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.shape_circle));

        backButton.setOnClickListener(v -> onBackClicked(v));

        String imagePath = getIntent().getStringExtra("image_path");
        // Any failure while decoding image_path shows a toast and finishes; the next button is
        // wired only when decoding succeeds.
        try {
            sourceBitmap = BitmapUtils.decodeFile(imagePath);
            imageView.setImageBitmap(sourceBitmap);

            // The overlay waits for layout because shapeImageView has no size yet during onCreate.
            schedulePreviewUpdate();

            nextButton = findViewById(R.id.next);
            nextButton.setOnClickListener(v -> onCropClicked(v));
        } catch (Exception e) {
            android.widget.Toast.makeText(this, getString(R.string.image_not_read),
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
        }

        adapter = new StudioAdapter(this, StickerCatalog.studioShapes(), item -> onShapeSelected(item));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        itemsRecyclerView.setLayoutManager(layoutManager);
        itemsRecyclerView.setAdapter(adapter);
    }

    @Override protected void onResume() {
        super.onResume();

        // Rebinds every item each time the activity resumes.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Returning as a non-pro user, for example from the upgrade screen without buying,
        // discards pendingItem.
        if (!AppUtils.isPro()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
            pendingItem = null;
        } else {
            bannerContainer.setVisibility(View.GONE);

            // Apply the shape picked before the upgrade once the preview has its size
            shapeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the shape is applied once;
                    // each resume while pro adds a new one-shot listener.
                    shapeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (pendingItem != null)
                        applyShape(pendingItem);
                    pendingItem = null;
                }
            });
        }
    }
    /**
     * Rebuilds the overlay from the current shapeBitmap at the overlay's current size.
     */
    public void updateShapeImage() {
        Bitmap finalBitmap = buildShapeMask(shapeBitmap, shapeImageView.getWidth(), shapeImageView.getHeight());
        shapeImageView.setImageBitmap(finalBitmap);
    }
    /**
     * Fits the snapshot to the shape's width, gives both the same height, masks and trims. For
     * example, with an 800x800 shape and a 1080x1920 snapshot the scale is 800/1080 and the new
     * height is 1422. The shape is then padded by 622 to 800x1422 with 311 rows above it, and the
     * masked 800x1422 result is trimmed of empty borders.
     */
    public Bitmap composeStickerImage(Bitmap sourceBitmap, Bitmap shapeBitmap) {
        Bitmap bmpWithBackground = withOpaqueBackground(sourceBitmap);

        int srcBitmapWidth = bmpWithBackground.getWidth();
        int srcBitmapHeight = bmpWithBackground.getHeight();

        int shapeBitmapWidth = shapeBitmap.getWidth();
        int shapeBitmapHeight = shapeBitmap.getHeight();

        float scaleFactor = (float)shapeBitmapWidth / (float)srcBitmapWidth;
        int newHeight = (int)((float)srcBitmapHeight * scaleFactor);

        Bitmap scaledOpaqueBg = Bitmap.createScaledBitmap(bmpWithBackground,
                shapeBitmapWidth, newHeight, true);

        // Padding the shorter of the two centres it vertically, and equal heights need no padding.
        // Reassigning the shapeBitmap parameter leaves the field untouched.
        if (shapeBitmapHeight > newHeight)
            scaledOpaqueBg = padBitmap(scaledOpaqueBg, 0, shapeBitmapHeight - newHeight);
        else if (shapeBitmapHeight < newHeight)
            shapeBitmap = padBitmap(shapeBitmap, 0, newHeight - shapeBitmapHeight);

        Bitmap scaledOpaqueBgWithMask = applyShapeMask(scaledOpaqueBg, shapeBitmap);

        return trimTransparentBorders(scaledOpaqueBgWithMask);
    }
    /**
     * Registers a one-shot layout listener that builds the overlay once shapeImageView has a size.
     */
    public void schedulePreviewUpdate() {
        shapeImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                shapeImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateShapeImage();
            }
        });
    }
}
