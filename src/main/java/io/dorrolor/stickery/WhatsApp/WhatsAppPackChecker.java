/*
 * Detects the installed WhatsApp apps through the package manager and asks each one's whitelist
 * provider about a pack, passing this app's authority and the pack identifier.
 * BaseWhatsAppActivity also uses isInstalled to choose where the add intent goes.
 */
package io.dorrolor.stickery.WhatsApp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks WhatsApp's whitelist provider whether a pack of this app is already added.
 */
public class WhatsAppPackChecker {

    static final String CONSUMER_PACKAGE = "com.whatsapp";
    static final String BUSINESS_PACKAGE = "com.whatsapp.w4b";

    static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when every installed WhatsApp (consumer and business) has the pack; false when
     * neither is installed.
     */
    public static boolean isPackAdded(Context context, String identifier) {
        boolean installed = false;
        // Consumer is checked before business; the first installed app that lacks the pack ends
        // the loop with false.
        for (String packageName : new String[]{CONSUMER_PACKAGE, BUSINESS_PACKAGE}) {
            if (isInstalled(context, packageName)) {
                installed = true;
                if (!isWhitelisted(context, packageName, identifier))
                    return false;
            }
        }
        return installed;
    }

    private static boolean isWhitelisted(Context context, String packageName, String identifier) {
        Uri uri = new Uri.Builder().scheme("content")
                .authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor, an empty cursor or a result other than 1 counts as not added;
            // getColumnIndexOrThrow throws if there is no result column.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
