// Stand-in for the interface Realm's annotation processor generates for the model StickerPacksAPI: one
// realmGet$/realmSet$ pair per persisted field, which the model implements.
package io.realm;

import io.dorrolor.stickery.Models.StickerPack;

public interface io_dorrolor_stickery_Models_StickerPacksAPIRealmProxyInterface {
    public int realmGet$number_of_pages();
    public RealmList<StickerPack> realmGet$packs();
    public int realmGet$page();
    public void realmSet$number_of_pages(int number_of_pages);
    public void realmSet$packs(RealmList<StickerPack> packs);
    public void realmSet$page(int page);
}
