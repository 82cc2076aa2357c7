/*
 * Stores one page of a paged pack listing as a Realm object: the page number, the page count and
 * the packs on that page. updateFromObject rebuilds the pack list from fetched data, and
 * cascadeDelete removes the packs and then this row.
 */
package io.dorrolor.stickery.Models;

import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_dorrolor_stickery_Models_StickerPacksAPIRealmProxyInterface;

public class StickerPacksAPI extends RealmObject
        implements io_dorrolor_stickery_Models_StickerPacksAPIRealmProxyInterface
{
    public int page;
    public int number_of_pages;
    public RealmList<StickerPack> packs;

    public StickerPacksAPI()
    {
        // managed Realm proxies set up their object context here
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void cascadeDelete()
    {

        // Deletes from the last index down, so the indices still to visit stay valid if a deleted
        // pack drops out of the list; the row itself goes last, after its list has been read.
        for (int i = realmGet$packs().size() - 1; i>=0; i--)
        {
            realmGet$packs().get(i).cascadeDelete();
        }


        deleteFromRealm();
    }

    public void updateFromObject(Realm realm, StickerPacksAPI stickerPacks)
    {
        realmSet$page(stickerPacks.realmGet$page());
        realmSet$number_of_pages(stickerPacks.realmGet$number_of_pages());
        // The list is reset, so the stored packs and their order match the fetched page exactly.
        realmSet$packs(new RealmList<StickerPack>());

        for (StickerPack pack : stickerPacks.realmGet$packs())
        {
            // Each pack is matched by identifier, and a missing one is created with the identifier
            // as its primary key; both cases go through StickerPack.updateFromObject, so this must
            // run inside a write transaction.
            StickerPack existingPack = StickerCatalog.findStickerPackByIdentifier(realm, pack.realmGet$identifier());

            if (existingPack != null)
                existingPack.updateFromObject(realm, pack);
            else
            {
                existingPack = realm.createObject(StickerPack.class, pack.realmGet$identifier());
                existingPack.updateFromObject(realm, pack);
            }

            realmGet$packs().add(existingPack);
        }
    }

    @Override
    public int realmGet$number_of_pages() {
        return number_of_pages;
    }

    @Override
    public RealmList<StickerPack> realmGet$packs() {
        return packs;
    }

    @Override
    public int realmGet$page() {
        return page;
    }

    @Override
    public void realmSet$number_of_pages(int number_of_pages) {
        this.number_of_pages = number_of_pages;
    }

    @Override
    public void realmSet$packs(RealmList<StickerPack> packs) {
        this.packs = packs;
    }

    @Override
    public void realmSet$page(int page) {
        this.page = page;
    }
}
