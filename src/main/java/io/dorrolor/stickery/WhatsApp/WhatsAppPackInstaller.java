package io.dorrolor.stickery.WhatsApp;

import android.content.Context;
import android.graphics.BitmapFactory;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Utils.StickerCache;

import java.io.File;
import java.io.FileInputStream;

/**
 * Checks a pack against WhatsApp's published sticker rules before it is sent, reading the cached
 * files the provider will serve.
 */
public class WhatsAppPackInstaller {

    /**
     * Throws with the first broken rule: 3 to 30 stickers; identifier of a-z A-Z 0-9 _ - . and
     * space, name and publisher, each 1 to 128 characters; a 96x96 PNG tray under 50 KB; 512x512
     * WebP stickers under 100 KB with at most 3 emojis.
     */
    public static void checkPack(Context context, StickerPack pack) throws Exception {
        int count = pack.realmGet$stickers().size();
        // Both bounds are included, so 3 and 30 stickers pass while 2 and 31 fail.
        if (count < 3 || count > 30)
            throw new Exception("A pack needs 3 to 30 stickers, it has " + count);
        String identifier = pack.realmGet$identifier();
        // The whole identifier must match. For example, "my pack.1" passes and "pack/1" fails.
        if (identifier == null || identifier.isEmpty() || identifier.length() > 128 || !identifier.matches("[a-zA-Z0-9_\\-. ]+"))
            throw new Exception("Invalid identifier: " + identifier);
        checkText("name", pack.realmGet$name());
        checkText("publisher", pack.realmGet$publisher());
        // The files are read from the same cache directory that openAssetFile serves from.
        checkImage(StickerCache.getCacheFile(identifier, pack.realmGet$trayImageFile()), "image/png", 96, 50);
        for (Sticker sticker : pack.realmGet$stickers()) {
            // A null emoji list passes. Only more than 3 emojis is refused.
            if (sticker.realmGet$emojis() != null && sticker.realmGet$emojis().size() > 3)
                throw new Exception("More than 3 emojis on " + sticker.realmGet$imageFileName());
            checkImage(StickerCache.getCacheFile(identifier, sticker.realmGet$imageFileName()), "image/webp", 512, 100);
        }
    }

    private static void checkText(String field, String value) throws Exception {
        if (value == null || value.isEmpty() || value.length() > 128)
            throw new Exception("The " + field + " must have 1 to 128 characters");
    }

    private static void checkImage(File file, String mimeType, int side, int maxKb) throws Exception {
        if (file == null || !file.isFile())
            throw new Exception("Missing image file: " + file);
        // The limit is strict. 50 KB is 51200 bytes, so a file of exactly 51200 bytes fails.
        if (file.length() >= maxKb * 1024)
            throw new Exception(file.getName() + " is not under " + maxKb + " KB");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, giving the size and type without any pixels. A file that
        // cannot be decoded leaves outMimeType null and fails the check below.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The size must match exactly, so a 512x511 sticker is refused.
        if (!mimeType.equals(options.outMimeType) || options.outWidth != side || options.outHeight != side)
            throw new Exception(file.getName() + " must be a " + side + "x" + side + " " + mimeType);
    }
}
