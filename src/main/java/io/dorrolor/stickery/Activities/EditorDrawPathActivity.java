/*
 * Screen that decodes an image file named in its starting intent, lets the user outline a region
 * on a ClayView, and passes the crop, scaled and PNG-encoded, to the customize screen together
 * with the sticker pack id. The next button is hidden while the outline is changing and shown
 * again once it is finished, so a crop is not taken mid-edit. Each resume loads a banner ad for
 * non-pro users and hides the banner container for pro users.
 */
package io.dorrolor.stickery.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrolor.stickery.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Views.ClayView.view.ClayListener;
import io.dorrolor.stickery.Views.ClayView.view.ClayView;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.PathDrawer;
import io.dorrolor.stickery.Views.TypefacedTextView;
import io.dorrolor.stickery.c.StickerCatalog;

import java.io.ByteArrayOutputStream;

public class EditorDrawPathActivity extends PurchaseActivity {
    PathDrawer pathDrawer;
    /**
     * Resolved in onCreate from the stickerPackId extra; only its identifier is passed on to the
     * next screen.
     */
    StickerPack stickerPack;
    Bitmap originalBitmap;
    RelativeLayout bannerContainer;
    AdView adView;
    ImageViewButton backButton;
    TypefacedTextView nextButton;

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Takes the crop from the clay view, scales it with scaleBitmap at 512 and sends it as a byte
     * array extra; a null crop shows an error dialog and nothing is started.
     */
    private void onNextClicked(ClayView clayView, View v) {
        Bitmap resizedBitmap = clayView.getCroppedBitmap(true);
        if (resizedBitmap != null) {

            // Resize the bitmap
            resizedBitmap = BitmapUtils.scaleBitmap(resizedBitmap, 512);

            // Convert the bitmap to a byte array
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byte[] resizedBitmapByteArray = outputStream.toByteArray();

            Intent intent = new Intent(this, StudioCustomizeActivity.class);
            // The pack id is forwarded under the same key this screen reads it from, so the next
            // screen can look the pack up the same way.
            intent.putExtra("stickerPackId", stickerPack.realmGet$identifier());
            intent.putExtra("stickerImageByteArray", resizedBitmapByteArray);
            startActivity(intent);
        } else {
            DialogHelper.showCloseDialog(this, getString(R.string.image_not_read));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_draw);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener( (v -> onBackClicked(v)));

        // getExtras() must be non-null here, so the screen has to be started with a stickerPackId
        // extra.
        String stickerPackId = getIntent().getExtras().getString("stickerPackId");
        stickerPack = StickerCatalog.findStickerPackByIdentifier(this.realm, stickerPackId);

        String imagePath = getIntent().getStringExtra("image_path");
        // Any exception while decoding the image or wiring the views ends in a toast and closes
        // the screen, before the banner fields are set.
        try {
            originalBitmap = BitmapUtils.decodeFile(imagePath);
            nextButton = findViewById(R.id.next);
            AppUtils.showView(nextButton);
            ClayView clayView = findViewById(R.id.clayView);
            clayView.setImageBitmap(originalBitmap);
            // onClayChanged hides the next button and onClayFinished shows it again, so the crop
            // button is available only between edits.
            clayView.setClayListener(new ClayListener() {
                @Override
                public void onClayChanged() {
                    AppUtils.hideView(nextButton);
                }

                @Override
                public void onClayFinished() {
                    AppUtils.showView(nextButton);
                }

            });
            // The click handler captures this clayView, so the crop always comes from the view
            // bound here.
            nextButton.setOnClickListener((v) -> onNextClicked(clayView, v));

            View resetButton = findViewById(R.id.reset);
            resetButton.setOnClickListener(v -> clayView.reset());

            View invertButton = findViewById(R.id.invert);
            invertButton.setOnClickListener(v -> clayView.invert());

            pathDrawer = new PathDrawer(this);
            pathDrawer.attach(clayView);


            bannerContainer = findViewById(R.id.bannerContainer);
            adView = findViewById(R.id.bannerView);

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.image_not_read), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume, so a user who became pro while away gets the banner hidden on
        // return.
        if (!AppUtils.isPro()){
            // Show ads if user isn't pro version
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }
}
