/*
 * Shows the image picked for a sticker pack and offers three ways to go on. Trace and shape open
 * the trimming editors with the image path and pack id. Skip sends the whole image straight to
 * StudioCustomizeActivity as 512-scaled PNG bytes. If decoding or setup fails, a toast is shown
 * and the screen closes. Non-pro users get a banner ad on each resume.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrolor.stickery.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedTextView;
import io.dorrolor.stickery.PurchaseActivity;

import java.io.ByteArrayOutputStream;

public class StudioMainActivity extends PurchaseActivity {
    /**
     * Decoded in onCreate; skip shows an error dialog when it is null.
     */
    Bitmap sourceBitmap;
    RelativeLayout bannerContainer;
    ImageViewButton backButton;
    TypefacedTextView skipButton;
    LinearLayout traceOption;
    LinearLayout shapeOption;
    AdView bannerView;

    private void onBackClicked(View v){
        finish();
    }
    private void onSkipClicked(String stickerPackId, View v){
        if(sourceBitmap != null){
            // The same 512 scaling used for saved stickers, applied before the image is sent.
            Bitmap resizedBitmap = BitmapUtils.scaleBitmap(sourceBitmap, 512);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps transparency and is lossless, so the quality value of 100 has no effect.
            // The bytes are decoded again under "stickerImageByteArray" in
            // StudioCustomizeActivity.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Intent intent = new Intent(StudioMainActivity.this, StudioCustomizeActivity.class);
            intent.putExtra("stickerImageByteArray", byteArray);
            intent.putExtra("stickerPackId", stickerPackId);
            startActivity(intent);
        } else {
            DialogHelper.showCloseDialog(StudioMainActivity.this, getString(R.string.image_not_read));
        }
    }

    /**
     * The trim editors receive the file path and decode the image themselves, unlike skip, which
     * sends bytes.
     */
    private void openTraceEditor(String imagePath, String stickerPackId, View v){
        Intent intent = new Intent(StudioMainActivity.this, EditorDrawPathActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("stickerPackId", stickerPackId);
        startActivity(intent);
    }
    private void openShapeEditor(String imagePath, String stickerPackId, View v){
        Intent intent = new Intent(StudioMainActivity.this, StudioShapesActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("stickerPackId", stickerPackId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studio_main);
        Bundle extras = getIntent().getExtras();
        String stickerPackId = extras.getString("stickerPackId");
        ImageView imageView = findViewById(R.id.image);
        String imagePath = getIntent().getStringExtra("image_path");
        try {
            // The whole setup sits inside the try, so any exception during decoding or view
            // binding ends the screen with the "image not read" toast.
            imageView.setImageBitmap(sourceBitmap = BitmapUtils.decodeFile(imagePath));
            backButton = findViewById(R.id.back);
            backButton.setOnClickListener(v -> onBackClicked(v));
            skipButton = findViewById(R.id.skip);
            skipButton.setOnClickListener(v -> onSkipClicked(stickerPackId, v));
            traceOption = findViewById(R.id.trim_option_trace);
            shapeOption = findViewById(R.id.trim_option_shape);
            traceOption.setOnClickListener(v -> openTraceEditor(imagePath, stickerPackId, v));
            shapeOption.setOnClickListener(v -> openShapeEditor(imagePath, stickerPackId, v));
            bannerContainer = findViewById(R.id.bannerContainer);
            bannerView = findViewById(R.id.bannerView);
        } catch (Exception e) {
            Toast.makeText(StudioMainActivity.this,
                    getString(R.string.image_not_read),
                    Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!AppUtils.isPro()){
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }


}
