/*
 * Answers WhatsApp's content queries from the Realm catalog. query builds a new MatrixCursor on
 * each call. openAssetFile hands out a read-only descriptor for a cached file only after checking
 * that the name belongs to the pack. getType reports a MIME type for each URI shape. Every method
 * depends on the UriMatcher, so onCreate must have filled it first. updateStickerPack lets the
 * rest of the app push changes by notifying the metadata and stickers URIs of one pack, which
 * query also sets as notification URIs. All writes are refused.
 */
package io.dorrolor.stickery.WhatsApp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.StickeryApp;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

/**
 * Serves the packs to WhatsApp in its sticker contract: metadata, metadata/<id>, stickers/<id> and
 * stickers_asset/<id>/<file>. Each query opens its own Realm, since WhatsApp calls in on binder
 * threads; the files are read from the pack's cache directory.
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * Used to build every URI here and sent to WhatsApp in the add-pack intent and the whitelist
     * query; all of these must carry the same value.
     */
    public static final String AUTHORITY = "com.dorrolor.stickery.stickercontentprovider";

    /**
     * The values in each addRow call in query must follow exactly this column order, ending with
     * the two 0 flags.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    /**
     * Codes returned by the matcher; anything unregistered comes back as UriMatcher.NO_MATCH (-1)
     * and reaches the error branches.
     */
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    /**
     * Empty until onCreate registers the four patterns; before that every URI matches nothing.
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Tells whoever holds a cursor on this pack (WhatsApp) that its metadata and stickers changed.
     */
    public static void updateStickerPack(StickerPack pack) {
        ContentResolver resolver = StickeryApp.getAppContext().getContentResolver();
        // One notification for the pack's metadata row and one for its sticker list; the all-packs
        // metadata URI gets no call of its own.
        resolver.notifyChange(Uri.parse("content://" + AUTHORITY + "/metadata/" + pack.realmGet$identifier()), null);
        resolver.notifyChange(Uri.parse("content://" + AUTHORITY + "/stickers/" + pack.realmGet$identifier()), null);
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "metadata", METADATA);
        // '*' matches exactly one path segment, so metadata/a/b or a bare stickers/ match nothing.
        matcher.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        matcher.addURI(AUTHORITY, "stickers/*", STICKERS);
        matcher.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        // Asset URIs stand for files, not rows, and are served by openAssetFile, so query rejects
        // them along with unknown paths.
        if (match != METADATA && match != METADATA_SINGLE_PACK && match != STICKERS)
            throw new IllegalArgumentException("Unknown URI: " + uri);

        MatrixCursor cursor;
        Realm realm = Realm.getDefaultInstance();
        try {
            if (match == STICKERS) {
                cursor = new MatrixCursor(STICKER_COLUMNS);
                // An unknown identifier gives a cursor with the columns and no rows, not an error.
                StickerPack pack = StickerCatalog.findStickerPackByIdentifier(realm, uri.getLastPathSegment());
                if (pack != null) {
                    for (Sticker sticker : pack.realmGet$stickers()) {
                        // Emojis are joined with commas, e.g. the list [a, b] becomes "a,b"; an
                        // empty list gives an empty string.
                        cursor.addRow(new Object[]{sticker.realmGet$imageFileName(), TextUtils.join(",", sticker.realmGet$emojis())});
                    }
                }
            } else {
                cursor = new MatrixCursor(PACK_COLUMNS);
                // The all-packs case lists every stored pack, owned or not; the single case wraps
                // the lookup, which may be null, in a one-item list so one loop serves both.
                List<StickerPack> packs = match == METADATA ? realm.where(StickerPack.class).findAll()
                        : Collections.singletonList(StickerCatalog.findStickerPackByIdentifier(realm, uri.getLastPathSegment()));
                for (StickerPack pack : packs) {
                    // Skips the null left by a missing identifier, leaving the cursor empty.
                    if (pack == null)
                        continue;
                    // The two trailing zeros fill whatsapp_will_not_cache_stickers and
                    // animated_sticker_pack on every row.
                    cursor.addRow(new Object[]{pack.realmGet$identifier(), pack.realmGet$name(), pack.realmGet$publisher(),
                            pack.realmGet$trayImageFile(), pack.realmGet$androidPlayStoreLink(), pack.realmGet$iosAppStoreLink(),
                            pack.realmGet$publisher_email(), pack.realmGet$publisher_website(), pack.realmGet$privacy_policy_website(),
                            pack.realmGet$license_agreement_website(), pack.realmGet$imageDataVersion(), 0, 0});
                }
            }
        } finally {
            // Closing here works only because addRow has already copied the field values out;
            // Realm objects used after close would throw.
            realm.close();
        }
        // Registers the requested URI so that a notifyChange from updateStickerPack reaches this
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Opens the tray image or a sticker of the pack, read-only; any other name is not served.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET)
            throw new FileNotFoundException("Unknown URI: " + uri);
        // Segment 0 is stickers_asset, segment 1 the pack identifier and the last one the file
        // name; the matcher guarantees exactly three segments.
        String identifier = uri.getPathSegments().get(1);
        String fileName = uri.getLastPathSegment();
        // Starts false, so an unknown pack, or a name that is neither the tray nor any sticker, is
        // refused instead of opening some other name in the cache directory.
        boolean ofPack = false;
        Realm realm = Realm.getDefaultInstance();
        try {
            StickerPack pack = StickerCatalog.findStickerPackByIdentifier(realm, identifier);
            if (pack != null) {
                ofPack = fileName.equals(pack.realmGet$trayImageFile());
                for (Sticker sticker : pack.realmGet$stickers())
                    ofPack |= fileName.equals(sticker.realmGet$imageFileName());
            }
        } finally {
            realm.close();
        }
        if (!ofPack)
            throw new FileNotFoundException("Not a file of the pack: " + uri);
        // The name may be valid while the file is absent from the cache; ParcelFileDescriptor.open
        // then throws FileNotFoundException.
        File file = StickerCache.getCacheFile(identifier, fileName);
        // Offset 0 with UNKNOWN_LENGTH hands out the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Only a .png suffix gives image/png, as for a PNG tray; any other name, e.g.
                // a.webp or one with no extension, is reported as image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; all three write methods throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
