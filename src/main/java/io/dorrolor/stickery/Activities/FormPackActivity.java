/*
 * Form that creates a new sticker pack, or renames an existing one when a pack_id extra was
 * supplied. onCreate resolves the existing pack, wires the buttons and fills the form. savePack
 * checks the trimmed name and author, writes the pack in a single Realm transaction, and returns
 * its identifier to the caller as an activity result under packId.
 */
package io.dorrolor.stickery.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.Views.ImageViewButton;
import io.dorrolor.stickery.Views.TypefacedButton;
import io.dorrolor.stickery.Views.TypefacedTextView;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class FormPackActivity extends PurchaseActivity {
    /**
     * Null in create mode; set in onCreate from the pack_id extra, and it decides both the form
     * labels and which branch savePack takes.
     */
    StickerPack existingPack;
    ImageViewButton backButton;

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Returns before any transaction is opened when the input is invalid; otherwise it persists
     * and finishes with RESULT_OK.
     */
    private void savePack(EditText nameView, EditText authorView, View v) {
        // Trimmed text is written back into the fields, so the user sees what will be saved and
        // the checks below measure trimmed lengths: "  Cats " becomes "Cats", length 4.
        nameView.setText(nameView.getText().toString().trim());
        authorView.setText(authorView.getText().toString().trim());

        // Both fields must be 1 to 100 characters after trimming, so a name of spaces only fails
        // as empty.
        if (nameView.getText().toString().length() <= 0 ||
                authorView.getText().toString().length() <= 0 ||
                nameView.getText().toString().length() > 100 ||
                authorView.getText().toString().length() > 100) {
            DialogHelper.showCloseDialog(this, getResources().getString(R.string.fill_the_fields));
            return;
        }
        // Every write until commitTransaction belongs to this one transaction, so the new or
        // edited pack is saved as a single change.
        this.realm.beginTransaction();

        // Create or edit pack and get identifier
        String packId;
        // The new id joins a random UUID with a timestamp to the second, so two packs created in
        // the same second still differ by their UUID.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String dateString = formatter.format(date);
        // A new pack gets this id; an edited pack keeps its own, and the result carries either.
        packId = "com.example.app-" + UUID.randomUUID().toString() + "-" + dateString;

        // Update the entry
        if (this.existingPack != null) {
            // Editing keeps the stored identifier and changes only name and publisher;
            // updateDataVersion is called in both branches.
            packId = this.existingPack.realmGet$identifier();
            this.existingPack.realmSet$name(nameView.getText().toString());
            this.existingPack.setPublisher(authorView.getText().toString());
            this.existingPack.updateDataVersion();
        } else {
            // createObject takes packId as the primary key; the new pack starts owned and
            // editable, with an empty sticker list and an empty tray image name.
            StickerPack pack = this.realm.createObject(StickerPack.class, packId);
            pack.realmSet$name(nameView.getText().toString());
            pack.setPublisher(authorView.getText().toString());
            pack.realmSet$trayImageFile("");
            pack.realmSet$isOwn(true);
            pack.realmSet$isEditable(true);
            pack.realmSet$stickers(new RealmList<>());
            pack.realmSet$iosAppStoreLink("https://itunes.apple.com/app/app/id0000000000");
            pack.realmSet$androidPlayStoreLink("https://play.google.com/store/apps/details?id=com.example.app");
            pack.realmSet$privacy_policy_website("https://www.publisher.example/en/privacy");
            pack.realmSet$license_agreement_website("https://www.publisher.example/en/legal");
            pack.realmSet$publisher_website("https://www.product.example/");
            pack.realmSet$publisher_email("hello@publisher.example");
            pack.updateDataVersion();
        }
        this.realm.commitTransaction();

        // Invoke Activity result
        Intent resultIntent = new Intent();
        // The caller reads packId from this result, which holds either the new or the existing
        // identifier.
        resultIntent.putExtra("packId", packId);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void populateForm() {
        TypefacedTextView titleView = findViewById(R.id.title);
        TypefacedButton createButton = findViewById(R.id.create);

        EditText nameView = findViewById(R.id.packName);
        EditText authorView = findViewById(R.id.packAuthor);

        // Labels switch between edit and create wording, and the fields are prefilled only when
        // editing.
        if (this.existingPack != null) {
            titleView.setText(getString(R.string.edit_stickers_pack));
            createButton.setText(getString(R.string.update_pack));
            nameView.setText(this.existingPack.realmGet$name());
            authorView.setText(this.existingPack.getPublisher());
        } else {
            titleView.setText(getString(R.string.new_stickers_pack));
            createButton.setText(getString(R.string.create_pack));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pack);

        // hasExtra is checked first, so a plain launch leaves existingPack null and opens the
        // create form.
        if (getIntent().hasExtra("pack_id")) {
            String packId = getIntent().getExtras().getString("pack_id");
            this.existingPack = StickerCatalog.findStickerPackByIdentifier(this.realm, packId);
        }

        EditText nameView = findViewById(R.id.packName);
        EditText authorView = findViewById(R.id.packAuthor);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener((v -> onBackClicked(v)));

        View create = findViewById(R.id.create);
        // The same two EditText instances are captured here and read again on each click.
        create.setOnClickListener((v -> savePack(nameView, authorView, v)));

        populateForm();
    }
}
