/*
 * Answers catalog lookups with Realm queries on a Realm the caller opens and owns, so the returned
 * objects and results are usable only while that Realm is open and on its thread. The studio lists
 * are built new on each call, so a caller may change its copy without affecting later calls. Where
 * a list passes a boolean, it is true only for the last one or two items.
 */
package io.dorrolor.stickery.c;

import io.dorrolor.stickery.Models.Artist;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.Sticker;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.Models.StudioItem;
import io.realm.Realm;
import io.realm.RealmResults;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

import java.util.ArrayList;

/**
 * Realm finders for the stored catalog, the cached pro state and the option lists of the studio
 * screens. Every item_image and shape_image_name is a drawable in res/drawable-nodpi.
 */
public class StickerCatalog {

    /**
     * Pro state as last seen by PurchaseActivity, so isPro does not have to decrypt the stored
     * flag.
     */
    public static boolean cachedFlag = false;

    /**
     * findFirst returns null when no pack has the identifier; StickerContentProvider depends on
     * that null to produce empty results.
     */
    public static StickerPack findStickerPackByIdentifier(Realm realm, String identifier) {
        return realm.where(StickerPack.class).equalTo("identifier", identifier).findFirst();
    }

    /**
     * Matches the integer id field, not the string identifier sent to WhatsApp.
     */
    public static StickerPack findStickerPackById(Realm realm, int id) {
        return realm.where(StickerPack.class).equalTo("id", id).findFirst();
    }

    /**
     * Like the other id finders, returns null when no row has the id.
     */
    public static Artist findArtistById(Realm realm, int id) {
        return realm.where(Artist.class).equalTo("id", id).findFirst();
    }

    public static Sticker findStickerById(Realm realm, int id) {
        return realm.where(Sticker.class).equalTo("id", id).findFirst();
    }

    public static Category findCategoryById(Realm realm, int id) {
        return realm.where(Category.class).equalTo("id", id).findFirst();
    }

    /**
     * Ascending by the order field, Realm's default sort direction.
     */
    public static RealmResults<Category> findSortedCategories(Realm realm) {
        return realm.where(Category.class).sort("order").findAll();
    }

    /**
     * Like findOwnedPacks, returns live RealmResults that change as the Realm is written.
     */
    public static RealmResults<StickerPack> findUnownedPacks(Realm realm) {
        return realm.where(StickerPack.class).equalTo("isOwn", false).findAll();
    }

    public static RealmResults<StickerPack> findOwnedPacks(Realm realm) {
        return realm.where(StickerPack.class).equalTo("isOwn", true).findAll();
    }

    /**
     * Text colours and text borders. The first item has a null colour, which means "none".
     */
    public static ArrayList<StudioItem> studioSecondaryColors() {
        ArrayList<StudioItem> items = new ArrayList<>();
        items.add(new StudioItem("color_none", "None", null, null, null, false));
        // The colours follow in their own order, so index i in studioColors is index i+1 here.
        items.addAll(studioColors());
        return items;
    }

    /**
     * Font file names under assets/fonts.
     */
    public static ArrayList<StudioItem> studioFonts() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // The file name goes in the fourth argument; the colour and shape slots stay null.
        items.add(new StudioItem("font_lato", "Lato", null, "lato-black.ttf", null, false));
        items.add(new StudioItem("font_serif", "Serif", null, "serif-bold.ttf", null, false));
        items.add(new StudioItem("font_mono", "Mono", null, "mono-bold.ttf", null, true));
        return items;
    }

    /**
     * Outline widths in px; 12 is the customize screen's default.
     */
    public static ArrayList<StudioItem> studioBorders() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // The third argument is the width; index 2 (width 12) is the default.
        items.add(new StudioItem("width_0", "0", 0, false));
        items.add(new StudioItem("width_6", "6", 6, false));
        items.add(new StudioItem("width_12", "12", 12, false));
        items.add(new StudioItem("width_18", "18", 18, false));
        items.add(new StudioItem("width_24", "24", 24, true));
        return items;
    }

    /**
     * Outline colours as #RRGGBB.
     */
    public static ArrayList<StudioItem> studioColors() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // Hex strings in #RRGGBB form, e.g. "#FF3B3B" is red FF, green 3B, blue 3B, as
        // Color.parseColor reads them.
        items.add(new StudioItem("color_white", "White", "#FFFFFF", null, null, false));
        items.add(new StudioItem("color_black", "Black", "#000000", null, null, false));
        items.add(new StudioItem("color_red", "Red", "#FF3B3B", null, null, false));
        items.add(new StudioItem("color_yellow", "Yellow", "#FFE65F", null, null, false));
        items.add(new StudioItem("color_green", "Green", "#34C759", null, null, false));
        items.add(new StudioItem("color_blue", "Blue", "#1A83DB", null, null, false));
        items.add(new StudioItem("color_purple", "Purple", "#9B59B6", null, null, true));
        return items;
    }

    /**
     * The first item has no filter and restores the original picture.
     */
    public static ArrayList<StudioItem> studioFilters() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // A null filter marks the original entry.
        items.add(new StudioItem("filter_original", "Original", null, false));
        // Filter objects are created on every call, so each caller gets its own instances.
        items.add(new StudioItem("filter_grayscale", "Grayscale", new GPUImageGrayscaleFilter(), false));
        items.add(new StudioItem("filter_sepia", "Sepia", new GPUImageSepiaToneFilter(), false));
        items.add(new StudioItem("filter_invert", "Invert", new GPUImageColorInvertFilter(), true));
        // GPUImageContrastFilter treats 1.0 as unchanged, so 2f doubles the contrast.
        items.add(new StudioItem("filter_contrast", "Contrast", new GPUImageContrastFilter(2f), true));
        return items;
    }

    /**
     * Shape masks: opaque inside the shape, transparent outside. shape_circle is the default.
     */
    public static ArrayList<StudioItem> studioShapes() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // The last string repeats the item name as the shape image name.
        items.add(new StudioItem("shape_circle", null, null, null, "shape_circle", false));
        items.add(new StudioItem("shape_square", null, null, null, "shape_square", false));
        items.add(new StudioItem("shape_triangle", null, null, null, "shape_triangle", false));
        items.add(new StudioItem("shape_diamond", null, null, null, "shape_diamond", true));
        return items;
    }

    public static ArrayList<StudioItem> studioOrnaments() {
        ArrayList<StudioItem> items = new ArrayList<>();
        // Ornaments use the one-argument constructor and carry only an item name.
        items.add(new StudioItem("ornament_star"));
        items.add(new StudioItem("ornament_heart"));
        items.add(new StudioItem("ornament_bolt"));
        return items;
    }
}
