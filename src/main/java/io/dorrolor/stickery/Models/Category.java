/*
 * Realm model for a category: a name, format, order, two limit values and a link to a
 * StickerPacksAPI child. updateFromObject merges incoming data into a stored category and creates
 * the child on first use, and cascadeDelete removes the child's data before the category itself.
 * Both change managed objects, so they belong inside a Realm write transaction.
 */
package io.dorrolor.stickery.Models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_dorrolor_stickery_Models_CategoryRealmProxyInterface;

public class Category extends RealmObject implements io_dorrolor_stickery_Models_CategoryRealmProxyInterface {
    /**
     * Unique key; updateFromObject never copies it, so a merge keeps this row's identity.
     */
    @PrimaryKey
    public int id;
    public String name;
    public int format;
    public int order;
    public int narrow_limit;
    public int overall_limit;
    public StickerPacksAPI sticker_packs;

    public Category() {
        // Managed proxies bind their Realm context on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies the scalar fields except id, then hands the child on. If this category has no
     * sticker_packs yet, a new managed one is first created in the given realm so the nested
     * update has a target. The incoming category's sticker_packs is passed through as it is.
     */
    public void updateFromObject(Realm realm, Category category) {
        realmSet$name(category.realmGet$name());
        realmSet$format(category.realmGet$format());
        realmSet$order(category.realmGet$order());
        realmSet$narrow_limit(category.realmGet$narrow_limit());
        realmSet$overall_limit(category.realmGet$overall_limit());
        if (realmGet$sticker_packs() == null)
            realmSet$sticker_packs(realm.createObject(StickerPacksAPI.class));
        realmGet$sticker_packs().updateFromObject(realm, category.realmGet$sticker_packs());
    }
    /**
     * The child is deleted first because once this object is deleted its link can no longer be
     * read.
     */
    public void cascadeDelete() {
        if (realmGet$sticker_packs() != null)
            realmGet$sticker_packs().cascadeDelete();
        this.deleteFromRealm();
    }

    @Override
    public int realmGet$format() {
        return format;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$narrow_limit() {
        return narrow_limit;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public int realmGet$overall_limit() {
        return overall_limit;
    }

    @Override
    public StickerPacksAPI realmGet$sticker_packs() {
        return sticker_packs;
    }

    @Override
    public void realmSet$format(int format) {
        this.format = format;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$narrow_limit(int narrow_limit) {
        this.narrow_limit = narrow_limit;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$overall_limit(int overall_limit) {
        this.overall_limit = overall_limit;
    }

    @Override
    public void realmSet$sticker_packs(StickerPacksAPI sticker_packs) {
        this.sticker_packs = sticker_packs;
    }
}
