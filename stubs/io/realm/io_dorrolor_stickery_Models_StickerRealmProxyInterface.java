// Stand-in for the interface Realm's annotation processor generates for the model Sticker: one
// realmGet$/realmSet$ pair per persisted field, which the model implements.
package io.realm;

public interface io_dorrolor_stickery_Models_StickerRealmProxyInterface {
    public RealmList<String> realmGet$emojis();
    public int realmGet$id();
    public String realmGet$imageFileName();
    public String realmGet$image_data();
    public String realmGet$image_url();
    public boolean realmGet$is_tray_icon();
    public int realmGet$order();
    public long realmGet$size();
    public String realmGet$sticker_pack_id();
    public void realmSet$emojis(RealmList<String> emojis);
    public void realmSet$id(int id);
    public void realmSet$imageFileName(String imageFileName);
    public void realmSet$image_data(String image_data);
    public void realmSet$image_url(String image_url);
    public void realmSet$is_tray_icon(boolean is_tray_icon);
    public void realmSet$order(int order);
    public void realmSet$size(long size);
    public void realmSet$sticker_pack_id(String sticker_pack_id);
}
