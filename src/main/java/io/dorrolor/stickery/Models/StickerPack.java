/*
 * Stores one sticker pack as a Realm object and holds the logic that fills, shares and deletes it.
 * updateFromObject merges fetched data into this row, reusing Artist and Sticker rows found by id
 * through StickerCatalog. updateFromImported instead replaces the stickers with new rows and
 * writes any base64 image data into StickerCache under a pack identifier. generateSharedPack goes
 * the other way, reading cached files back into base64 on a new unmanaged pack. Both update
 * methods call realm.createObject, so they must run inside a Realm write transaction, and every
 * method reads and writes through the realmGet$/realmSet$ accessors rather than the fields.
 */
package io.dorrolor.stickery.Models;

import android.graphics.Bitmap;

import com.dorrolor.stickery.R;

import io.dorrolor.stickery.StickeryApp;
import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.BitmapUtils;
import io.dorrolor.stickery.Utils.StickerCache;
import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_dorrolor_stickery_Models_StickerPackRealmProxyInterface;

import java.util.Date;

public class StickerPack extends RealmObject implements io_dorrolor_stickery_Models_StickerPackRealmProxyInterface {
    /**
     * Primary key of the row; StickerPacksAPI creates packs with it as the key, and it also names
     * the cache location that every StickerCache call here uses for this pack's files.
     */
    @PrimaryKey
    public String identifier;
    public String share_id;
    public String unique_id;
    public String hqTrayImageFile; //name of the file in cache
    /**
     * File name of the tray image saved as PNG in the pack's cache location; generateSharedPack
     * reads it, and updateFromImported fills it when only base64 data arrives.
     */
    public String trayImageFile;
    public String tray_url;
    public String hq_tray_url;
    public String publisher;
    public String publisher_website;
    public String publisher_email;
    public String privacy_policy_website;
    public String license_agreement_website;
    public Date updated_at;
    /**
     * Set by updateFromObject to the server's updated_at only when that update carried a sticker
     * list, so it records when the stickers themselves were last merged.
     */
    public Date updated_at_local;
    public Date created_at;
    public String share_url;
    /**
     * Set to true by updateFromImported; updateFromObject leaves it unchanged.
     */
    public boolean isOwn;
    public String name;
    public int id;
    public String telegram_url;
    public int number_of_stickers;
    /**
     * Base64 PNG of the tray image as one line; generateSharedPack writes it and
     * updateFromImported decodes it into trayImageFile.
     */
    public String tray_image;
    /**
     * Decimal string that updateDataVersion increments on each update by either update method.
     */
    public String imageDataVersion;
    public String iosAppStoreLink;
    public String androidPlayStoreLink;
    public boolean addedToWhatsApp;
    public boolean addSeen;
    public String color;
    public int views;
    public int exports;
    public String telegramBotURL;
    public String telegramBotName;
    public String telegramBotUserId;
    public Artist artist;
    public String unlock_method;
    /**
     * Ordered stickers of the pack; the update methods replace it as a whole list and
     * cascadeDelete walks it.
     */
    public RealmList<Sticker> stickers;
    public boolean isEditable;

    public StickerPack() {
        // managed Realm proxies set up their object context here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void cascadeDelete() {

        // Walks from the last index down, so if a sticker's cascadeDelete also removes it from
        // this list, the indices still to visit stay valid. The pack identifier passed in is the
        // same key the StickerCache calls below use.
        for (int i = realmGet$stickers().size() - 1; i >= 0; i--) {
            realmGet$stickers().get(i).cascadeDelete(realmGet$identifier());
        }

        StickerCache.deleteCachedFile(realmGet$identifier(), realmGet$trayImageFile());
        StickerCache.deleteCachedFile(realmGet$identifier(), realmGet$hqTrayImageFile());

        // Runs last because a deleted Realm object can no longer be read, and the steps above need
        // the sticker list, the identifier and the file names.
        deleteFromRealm();

    }

    /**
     * Builds an unmanaged copy for sharing that holds only the identifier, name, publisher as
     * stored (without getPublisher's trimming), share_id and image data as base64; file names,
     * links and counters stay unset. Each cached file must exist under this pack's identifier.
     */
    public StickerPack generateSharedPack() {

        StickerPack pack = new StickerPack();
        pack.realmSet$identifier(realmGet$identifier());
        pack.realmSet$name(realmGet$name());
        pack.realmSet$publisher(realmGet$publisher());

        // The tray is encoded as PNG, while the stickers below use WEBP.
        String trayImage = BitmapUtils.encodeToBase64(StickerCache.loadBitmap(StickerCache.getCacheFile(realmGet$identifier(), realmGet$trayImageFile()).getPath()), Bitmap.CompressFormat.PNG);
        // Strips any line breaks the encoder inserted, so the value is one continuous string.
        trayImage = trayImage.replace("\n", "");

        pack.realmSet$tray_image(trayImage);
        pack.realmSet$share_id(realmGet$share_id());

        RealmList<Sticker> stickersList = new RealmList<>();

        for (Sticker sticker : realmGet$stickers()) {

            // Each shared sticker keeps only its order, tray flag, emojis and WEBP image data.
            Sticker sharedSticker = new Sticker();
            sharedSticker.realmSet$order(sticker.realmGet$order());
            sharedSticker.realmSet$is_tray_icon(sticker.realmGet$is_tray_icon());
            sharedSticker.realmSet$emojis(sticker.realmGet$emojis());

            String imageData = BitmapUtils.encodeToBase64(StickerCache.loadBitmap(StickerCache.getCacheFile(realmGet$identifier(), sticker.realmGet$imageFileName()).getPath()), Bitmap.CompressFormat.WEBP);
            imageData = imageData.replace("\n", "");

            sharedSticker.realmSet$image_data(imageData);

            stickersList.add(sharedSticker);

        }

        pack.realmSet$stickers(stickersList);

        return pack;
    }
    /**
     * Returns the publisher without the suffix that setPublisher adds. It cuts at the last '('
     * only when the lowercase value contains the marker that setPublisher also checks. Because
     * lastIndexOf is used, earlier parentheses survive: for 'A (B)' followed by a marked suffix,
     * the result is 'A (B) ', keeping the trailing space.
     */
    public String getPublisher() {
        if (realmGet$publisher().toLowerCase().contains("stickery)") && realmGet$publisher().contains("(")) {
            int index = realmGet$publisher().lastIndexOf("(");
            return realmGet$publisher().substring(0, index);
        }
        return realmGet$publisher();
    }

    /**
     * Appends ' (<using> <app name>)', built from string resources, unless the value already
     * contains the marker, so a publisher that already carries the suffix, such as one read with
     * realmGet$publisher, is stored unchanged instead of gaining a second one.
     */
    public void setPublisher(String pub) {
        if (pub.toLowerCase().contains("stickery)")) {
            realmSet$publisher(pub);
        } else {
            String stickeryStr = String.format(" (%s %s)", StickeryApp.getAppContext().getString(R.string.using), StickeryApp.getAppContext().getString(R.string.app_name));
            realmSet$publisher(pub.concat(stickeryStr));
        }
    }

    /**
     * Returns the first sticker flagged as the tray icon, or null when none is flagged or the list
     * is empty.
     */
    public Sticker getTraySticker() {
        for (Sticker sticker : realmGet$stickers()) {
            if (sticker.realmGet$is_tray_icon())
                return sticker;
        }
        return null;
    }
    /**
     * Bumps the version string by one, for example "3" becomes "4". A null, empty or non-numeric
     * value resets it to "1", and so does "2147483647", because one more would overflow.
     */
    public void updateDataVersion() {

        if (realmGet$imageDataVersion() == null || realmGet$imageDataVersion().equals("")) {

            realmSet$imageDataVersion("1");

        } else {

            try {
                // parseInt accepts a sign, so '-5' becomes '-4'; text such as '1.2' throws
                // NumberFormatException and addExact throws ArithmeticException on overflow, and
                // both are caught below.
                int curVersion = Integer.parseInt(realmGet$imageDataVersion());
                realmSet$imageDataVersion(String.valueOf(Math.addExact(curVersion, 1)));
            } catch (Exception ex) {
                realmSet$imageDataVersion("1");
            }
        }

    }

    /**
     * Overwrites this managed pack from an imported one and marks it as the user's own. Tray and
     * sticker file names are copied as given; only where a name is missing but base64 data is
     * present is the image decoded and saved into the cache, under the imported pack's identifier
     * and with a newly generated name. All previous stickers are cascade-deleted and replaced by
     * new Sticker rows, so this must run inside a write transaction.
     */
    public void updateFromImported(Realm realm, StickerPack pack) {

        realmSet$name(pack.realmGet$name());
        setPublisher(pack.realmGet$publisher());
        realmSet$tray_image(pack.realmGet$tray_image());
        realmSet$tray_url(pack.realmGet$tray_url());
        realmSet$hq_tray_url(pack.realmGet$hq_tray_url());
        realmSet$hqTrayImageFile(pack.realmGet$hqTrayImageFile());
        realmSet$trayImageFile(pack.realmGet$trayImageFile());
        realmSet$isOwn(true);
        // One generated base serves both tray files: with a base of abc, the PNG tray becomes
        // abc-tray.png and the high-quality tray abc-hq-tray.webp.
        String stickerBaseFileName = AppUtils.generateUniqueName();
        String trayFileName = stickerBaseFileName + "-tray.png";


        // Checks the file name just copied from the import, so a pack that already names a tray
        // file skips the decode.
        if (realmGet$trayImageFile() == null && realmGet$tray_image() != null)
        {
            StickerCache.savePngToDir(BitmapUtils.decodeBase64(pack.realmGet$tray_image()),pack.realmGet$identifier(),trayFileName);
            realmSet$trayImageFile(trayFileName);
        }

        realmSet$share_id(pack.realmGet$share_id());
        realmSet$share_url(pack.realmGet$share_url());

        // Old stickers are removed before the new list is built; walking backwards keeps the
        // indices valid if each removal shrinks the list.
        if (realmGet$stickers() != null && realmGet$stickers().size() > 0) {
            for (int i = realmGet$stickers().size()-1; i>=0; i--)
            {
                //clean up previous stickers
                realmGet$stickers().get(i).cascadeDelete(realmGet$identifier());
            }
        }

        // The store, policy, license, website and email fields get fixed values on every import,
        // replacing whatever the imported pack carried.
        realmSet$iosAppStoreLink("https://itunes.apple.com/app/your-app/idYOUR_APP_ID");
        realmSet$androidPlayStoreLink("https://play.google.com/store/apps/details?id=YOUR_APP_ID");
        realmSet$privacy_policy_website("https://www.vendor.example/en/privacy");
        realmSet$license_agreement_website("https://www.vendor.example/en/legal");
        realmSet$publisher_website("https://www.app.example/");
        realmSet$publisher_email("hello@vendor.example");



        // Bumped so the image data version changes with each import.
        updateDataVersion();

        RealmList<Sticker> fetchedStickers = new RealmList<>();
        for (Sticker sticker : pack.realmGet$stickers()) {
            // A new row is created for each imported sticker and linked to this pack through
            // sticker_pack_id.
            Sticker newSticker = realm.createObject(Sticker.class);
            newSticker.realmSet$order(sticker.realmGet$order());
            newSticker.realmSet$sticker_pack_id(realmGet$identifier());
            newSticker.realmSet$is_tray_icon(sticker.realmGet$is_tray_icon());
            newSticker.realmSet$emojis(sticker.realmGet$emojis());
            newSticker.realmSet$image_url(sticker.realmGet$image_url());
            newSticker.realmSet$imageFileName(sticker.realmGet$imageFileName());

            if (sticker.realmGet$imageFileName() == null && sticker.realmGet$image_data() != null)
            {
                String stickerFileName = AppUtils.generateUniqueName() + ".webp";
                newSticker.realmSet$imageFileName(stickerFileName);
                StickerCache.saveWebpToDir(BitmapUtils.decodeBase64(sticker.realmGet$image_data()),pack.realmGet$identifier(), stickerFileName);
            }

            // Only the first tray-flagged sticker with data is saved as the high-quality tray,
            // because hqTrayImageFile is set right after and fails this check for later stickers;
            // the suffix is therefore appended to the shared base only once.
            if (realmGet$hqTrayImageFile() == null && sticker.realmGet$is_tray_icon() && sticker.realmGet$image_data() != null)
            {
                stickerBaseFileName += "-hq-tray.webp";
                StickerCache.saveWebpToDir(BitmapUtils.decodeBase64(sticker.realmGet$image_data()),pack.realmGet$identifier(), stickerBaseFileName);
                realmSet$hqTrayImageFile(stickerBaseFileName);
            }

            fetchedStickers.add(newSticker);
        }

        // Replaces the list with the new rows, in the order of the imported stickers.
        realmSet$stickers(fetchedStickers);

    }

    /**
     * Merges a fetched pack into this managed row. Name, publisher, tray_url, counts, color and
     * dates are always copied, while the optional string fields below are copied only when
     * non-null, so an update without them keeps the stored values. The artist and stickers are
     * matched by id through StickerCatalog and updated in place or created, which needs a write
     * transaction.
     */
    public void updateFromObject(Realm realm, StickerPack pack) {
        realmSet$id(pack.realmGet$id());
        realmSet$name(pack.realmGet$name());
        setPublisher(pack.realmGet$publisher());
        realmSet$tray_url(pack.realmGet$tray_url());
        // Copied as sent, not counted from the sticker list.
        realmSet$number_of_stickers(pack.realmGet$number_of_stickers());
        realmSet$color(pack.realmGet$color());
        realmSet$created_at(pack.realmGet$created_at());
        realmSet$updated_at(pack.realmGet$updated_at());
        realmSet$views(pack.realmGet$views());
        realmSet$exports(pack.realmGet$exports());

        // A sticker list in the update means the stickers are being refreshed, so the local
        // timestamp follows the server one; a pack without stickers leaves it untouched.
        if (pack.realmGet$stickers() != null)
            realmSet$updated_at_local(pack.realmGet$updated_at());

        if (pack.realmGet$hq_tray_url() != null)
            realmSet$hq_tray_url(pack.realmGet$hq_tray_url());

        if (pack.realmGet$share_id() != null)
            realmSet$share_id(pack.realmGet$share_id());

        if (pack.realmGet$share_url() != null)
            realmSet$share_url(pack.realmGet$share_url());

        if (pack.realmGet$unlock_method() != null)
            realmSet$unlock_method(pack.realmGet$unlock_method());


        if (pack.realmGet$unique_id() != null)
            realmSet$unique_id(pack.realmGet$unique_id());


        if (pack.realmGet$telegram_url() != null)
            realmSet$telegram_url(pack.realmGet$telegram_url());

        // As in updateFromImported, these link and contact fields are reset to fixed values on
        // every merge.
        realmSet$iosAppStoreLink("https://itunes.apple.com/app/your-app/idYOUR_APP_ID");
        realmSet$androidPlayStoreLink("https://play.google.com/store/apps/details?id=YOUR_APP_ID");
        realmSet$privacy_policy_website("https://www.vendor.example/en/privacy");
        realmSet$license_agreement_website("https://www.vendor.example/en/legal");
        realmSet$publisher_website("https://www.app.example/");
        realmSet$publisher_email("hello@vendor.example");

        updateDataVersion();

        // A null artist keeps the current link. Otherwise an Artist row with the same id is
        // updated, or a new row is created and filled, and that row is then linked.
        if (pack.realmGet$artist() != null) {
            Artist artist = StickerCatalog.findArtistById(realm, pack.realmGet$artist().realmGet$id());

            if (artist != null) {
                artist.updateFromObject(pack.realmGet$artist());
            } else {
                artist = realm.createObject(Artist.class);
                artist.updateFromObject(pack.realmGet$artist());
            }

            realmSet$artist(artist);
        }

        // When stickers are absent, the stored list stays as it is. Otherwise the list is reset
        // first, so the stored order becomes the incoming order, and each sticker reuses any
        // existing row with the same id anywhere in the catalog.
        if (pack.realmGet$stickers() != null) {
            realmSet$stickers(new RealmList<Sticker>());

            for (Sticker sticker : pack.realmGet$stickers()) {

                Sticker existingSticker = StickerCatalog.findStickerById(realm, sticker.realmGet$id());

                if (existingSticker == null) {
                    existingSticker = realm.createObject(Sticker.class);
                    existingSticker.updateFromObject(sticker);
                } else {
                    existingSticker.updateFromObject(sticker);
                }

                realmGet$stickers().add(existingSticker);
            }
        }
    }

    /**
     * The realmGet$ and realmSet$ pairs below implement the Realm proxy interface over the plain
     * fields. On a managed instance, Realm's generated proxy subclass overrides them, so code that
     * goes through them, as every method above does, reads the stored values.
     */
    @Override
    public boolean realmGet$addSeen() {
        return addSeen;
    }

    @Override
    public boolean realmGet$addedToWhatsApp() {
        return addedToWhatsApp;
    }

    @Override
    public String realmGet$androidPlayStoreLink() {
        return androidPlayStoreLink;
    }

    @Override
    public Artist realmGet$artist() {
        return artist;
    }

    @Override
    public String realmGet$color() {
        return color;
    }

    @Override
    public Date realmGet$created_at() {
        return created_at;
    }

    @Override
    public int realmGet$exports() {
        return exports;
    }

    @Override
    public String realmGet$hqTrayImageFile() {
        return hqTrayImageFile;
    }

    @Override
    public String realmGet$hq_tray_url() {
        return hq_tray_url;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    /**
     * May be null or empty before the first update; updateDataVersion treats both as unset.
     */
    @Override
    public String realmGet$imageDataVersion() {
        return imageDataVersion;
    }

    @Override
    public String realmGet$iosAppStoreLink() {
        return iosAppStoreLink;
    }

    @Override
    public boolean realmGet$isEditable() {
        return isEditable;
    }

    @Override
    public boolean realmGet$isOwn() {
        return isOwn;
    }

    @Override
    public String realmGet$license_agreement_website() {
        return license_agreement_website;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$number_of_stickers() {
        return number_of_stickers;
    }

    @Override
    public String realmGet$privacy_policy_website() {
        return privacy_policy_website;
    }

    @Override
    public String realmGet$publisher() {
        return publisher;
    }

    @Override
    public String realmGet$publisher_email() {
        return publisher_email;
    }

    @Override
    public String realmGet$publisher_website() {
        return publisher_website;
    }

    @Override
    public String realmGet$share_id() {
        return share_id;
    }

    @Override
    public String realmGet$share_url() {
        return share_url;
    }

    /**
     * Returns the field itself, not a copy, so the add calls in updateFromObject write straight
     * into the pack's stickers.
     */
    @Override
    public RealmList<Sticker> realmGet$stickers() {
        return stickers;
    }

    @Override
    public String realmGet$telegramBotName() {
        return telegramBotName;
    }

    @Override
    public String realmGet$telegramBotURL() {
        return telegramBotURL;
    }

    @Override
    public String realmGet$telegramBotUserId() {
        return telegramBotUserId;
    }

    @Override
    public String realmGet$telegram_url() {
        return telegram_url;
    }

    @Override
    public String realmGet$trayImageFile() {
        return trayImageFile;
    }

    @Override
    public String realmGet$tray_image() {
        return tray_image;
    }

    @Override
    public String realmGet$tray_url() {
        return tray_url;
    }

    @Override
    public String realmGet$unique_id() {
        return unique_id;
    }

    @Override
    public String realmGet$unlock_method() {
        return unlock_method;
    }

    @Override
    public Date realmGet$updated_at() {
        return updated_at;
    }

    @Override
    public Date realmGet$updated_at_local() {
        return updated_at_local;
    }

    @Override
    public int realmGet$views() {
        return views;
    }

    @Override
    public void realmSet$addSeen(boolean addSeen) {
        this.addSeen = addSeen;
    }

    @Override
    public void realmSet$addedToWhatsApp(boolean addedToWhatsApp) {
        this.addedToWhatsApp = addedToWhatsApp;
    }

    @Override
    public void realmSet$androidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    @Override
    public void realmSet$artist(Artist artist) {
        this.artist = artist;
    }

    @Override
    public void realmSet$color(String color) {
        this.color = color;
    }

    @Override
    public void realmSet$created_at(Date created_at) {
        this.created_at = created_at;
    }

    @Override
    public void realmSet$exports(int exports) {
        this.exports = exports;
    }

    @Override
    public void realmSet$hqTrayImageFile(String hqTrayImageFile) {
        this.hqTrayImageFile = hqTrayImageFile;
    }

    @Override
    public void realmSet$hq_tray_url(String hq_tray_url) {
        this.hq_tray_url = hq_tray_url;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$imageDataVersion(String imageDataVersion) {
        this.imageDataVersion = imageDataVersion;
    }

    @Override
    public void realmSet$iosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    @Override
    public void realmSet$isEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    @Override
    public void realmSet$isOwn(boolean isOwn) {
        this.isOwn = isOwn;
    }

    @Override
    public void realmSet$license_agreement_website(String license_agreement_website) {
        this.license_agreement_website = license_agreement_website;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$number_of_stickers(int number_of_stickers) {
        this.number_of_stickers = number_of_stickers;
    }

    @Override
    public void realmSet$privacy_policy_website(String privacy_policy_website) {
        this.privacy_policy_website = privacy_policy_website;
    }

    @Override
    public void realmSet$publisher(String publisher) {
        this.publisher = publisher;
    }

    @Override
    public void realmSet$publisher_email(String publisher_email) {
        this.publisher_email = publisher_email;
    }

    @Override
    public void realmSet$publisher_website(String publisher_website) {
        this.publisher_website = publisher_website;
    }

    @Override
    public void realmSet$share_id(String share_id) {
        this.share_id = share_id;
    }

    @Override
    public void realmSet$share_url(String share_url) {
        this.share_url = share_url;
    }

    /**
     * Both update methods and generateSharedPack assign whole sticker lists through this setter.
     */
    @Override
    public void realmSet$stickers(RealmList<Sticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void realmSet$telegramBotName(String telegramBotName) {
        this.telegramBotName = telegramBotName;
    }

    @Override
    public void realmSet$telegramBotURL(String telegramBotURL) {
        this.telegramBotURL = telegramBotURL;
    }

    @Override
    public void realmSet$telegramBotUserId(String telegramBotUserId) {
        this.telegramBotUserId = telegramBotUserId;
    }

    @Override
    public void realmSet$telegram_url(String telegram_url) {
        this.telegram_url = telegram_url;
    }

    @Override
    public void realmSet$trayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }

    @Override
    public void realmSet$tray_image(String tray_image) {
        this.tray_image = tray_image;
    }

    @Override
    public void realmSet$tray_url(String tray_url) {
        this.tray_url = tray_url;
    }

    @Override
    public void realmSet$unique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    @Override
    public void realmSet$unlock_method(String unlock_method) {
        this.unlock_method = unlock_method;
    }

    @Override
    public void realmSet$updated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    @Override
    public void realmSet$updated_at_local(Date updated_at_local) {
        this.updated_at_local = updated_at_local;
    }

    @Override
    public void realmSet$views(int views) {
        this.views = views;
    }
}
