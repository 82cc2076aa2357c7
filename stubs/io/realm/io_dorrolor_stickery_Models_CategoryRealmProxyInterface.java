// Stand-in for the interface Realm's annotation processor generates for the model Category: one
// realmGet$/realmSet$ pair per persisted field, which the model implements.
package io.realm;

import io.dorrolor.stickery.Models.StickerPacksAPI;

public interface io_dorrolor_stickery_Models_CategoryRealmProxyInterface {
    public int realmGet$format();
    public int realmGet$id();
    public String realmGet$name();
    public int realmGet$narrow_limit();
    public int realmGet$order();
    public int realmGet$overall_limit();
    public StickerPacksAPI realmGet$sticker_packs();
    public void realmSet$format(int format);
    public void realmSet$id(int id);
    public void realmSet$name(String name);
    public void realmSet$narrow_limit(int narrow_limit);
    public void realmSet$order(int order);
    public void realmSet$overall_limit(int overall_limit);
    public void realmSet$sticker_packs(StickerPacksAPI sticker_packs);
}
