package io.dorrolor.stickery.WhatsApp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.DialogHelper;

/**
 * Sends a pack to WhatsApp with its add-pack intent and handles WhatsApp's answer.
 */
public class BaseWhatsAppActivity extends PurchaseActivity {

    /**
     * Matched in onActivityResult, so it must not clash with the request codes PurchaseActivity
     * uses.
     */
    private static final int ADD_PACK = 200;

    /**
     * Goes to the installed WhatsApp (the system chooses when both consumer and business are
     * installed); WhatsApp then reads the pack from StickerContentProvider.
     */
    protected void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
        boolean consumer = WhatsAppPackChecker.isInstalled(this, WhatsAppPackChecker.CONSUMER_PACKAGE);
        boolean business = WhatsAppPackChecker.isInstalled(this, WhatsAppPackChecker.BUSINESS_PACKAGE);
        if (!consumer && !business) {
            DialogHelper.showCloseDialog(this, getString(R.string.whatsapp_not_installed));
            return;
        }
        // WhatsApp looks up the pack through the authority extra. That extra has to name
        // StickerContentProvider, and the identifier has to be one that the provider finds.
        Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
        intent.putExtra("sticker_pack_name", stickerPackName);
        // When only one WhatsApp is installed, the intent targets it directly. When both are
        // installed, the package stays unset so the system can offer a choice.
        if (consumer != business)
            intent.setPackage(consumer ? WhatsAppPackChecker.CONSUMER_PACKAGE : WhatsAppPackChecker.BUSINESS_PACKAGE);
        startActivityForResult(intent, ADD_PACK);
    }

    /**
     * WhatsApp cancels with a validation_error extra when it refuses the pack. An added pack needs
     * nothing here: the detail screen asks WhatsApp again when it resumes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel that carries no validation_error shows no dialog.
        if (requestCode == ADD_PACK && resultCode == Activity.RESULT_CANCELED && data != null && data.getStringExtra("validation_error") != null) {
            Log.e("WhatsApp-Stickery", data.getStringExtra("validation_error"));
            DialogHelper.showCloseDialog(this, getString(R.string.error_to_whatsapp));
        }
    }
}
