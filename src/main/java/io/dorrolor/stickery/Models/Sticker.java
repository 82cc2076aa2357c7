/*
 * Realm model for one sticker: its pack id, order, image file name and URL, tray-icon flag, size
 * and emoji list. updateFromObject merges id, order, flag, pack id, URL and emojis onto a stored
 * sticker. cascadeDelete removes both the cached image file and the row, and getEmojisString joins
 * the emojis into one string.
 */
package io.dorrolor.stickery.Models;

import io.dorrolor.stickery.Utils.StickerCache;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_dorrolor_stickery_Models_StickerRealmProxyInterface;

public class Sticker extends RealmObject implements io_dorrolor_stickery_Models_StickerRealmProxyInterface {
  public int id;
  public int order;
  public String sticker_pack_id;
  public String imageFileName;
  public String image_url;
  public boolean is_tray_icon;
  public String image_data;
  public long size;
  public RealmList<String> emojis;

  public Sticker() {
    // Managed proxies bind their Realm context on construction
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Context injection mirrors the no-argument constructor; the values then go through the
   * accessors rather than straight into the fields.
   */
  public Sticker(String imageFileName, RealmList<String> emojis) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$imageFileName(imageFileName);
    realmSet$emojis(emojis);
  }

  /**
   * Leaves imageFileName, image_data and size unchanged, so this sticker keeps its own values for
   * them; emojis takes the other sticker's list.
   */
  public void updateFromObject(Sticker sticker) {
    realmSet$id(sticker.realmGet$id());
    realmSet$order(sticker.realmGet$order());
    realmSet$is_tray_icon(sticker.realmGet$is_tray_icon());
    realmSet$sticker_pack_id(sticker.realmGet$sticker_pack_id());
    realmSet$image_url(sticker.realmGet$image_url());
    realmSet$emojis(sticker.realmGet$emojis());
  }

  /**
   * Goes through realmSet$size so that a managed proxy writes the value to the database.
   */
  public void setSize(long size) {
    realmSet$size(size);
  }

  /**
   * Reads imageFileName for the cache delete before deleteFromRealm, since a deleted object can no
   * longer be read; packIdentifier is passed to StickerCache together with that file name.
   */
  public void cascadeDelete(String packIdentifier) {
    StickerCache.deleteCachedFile(packIdentifier, realmGet$imageFileName());
    this.deleteFromRealm();
  }

  /**
   * Joins the emojis in list order with no separator, so a list of two emojis gives one two-emoji
   * string; an empty list yields the fixed fallback string. The emoji list must not be null,
   * because the loop iterates it directly.
   */
  public String getEmojisString() {
    String val = "";
    for (String emoji : (RealmList<String>) realmGet$emojis())
      val = val.concat(emoji);
    if (val.equals(""))
      val = "\u26aa\ufe0f";
    return val;
  }

  @Override
  public RealmList realmGet$emojis() {
    return emojis;
  }

  @Override
  public int realmGet$id() {
    return id;
  }

  @Override
  public String realmGet$imageFileName() {
    return imageFileName;
  }

  @Override
  public String realmGet$image_data() {
    return image_data;
  }

  @Override
  public String realmGet$image_url() {
    return image_url;
  }

  @Override
  public boolean realmGet$is_tray_icon() {
    return is_tray_icon;
  }

  @Override
  public int realmGet$order() {
    return order;
  }

  @Override
  public long realmGet$size() {
    return size;
  }

  @Override
  public String realmGet$sticker_pack_id() {
    return sticker_pack_id;
  }

  @Override
  public void realmSet$emojis(RealmList emojis) {
    this.emojis = emojis;
  }

  @Override
  public void realmSet$id(int id) {
    this.id = id;
  }

  @Override
  public void realmSet$imageFileName(String imageFileName) {
    this.imageFileName = imageFileName;
  }

  @Override
  public void realmSet$image_data(String image_data) {
    this.image_data = image_data;
  }

  @Override
  public void realmSet$image_url(String image_url) {
    this.image_url = image_url;
  }

  @Override
  public void realmSet$is_tray_icon(boolean is_tray_icon) {
    this.is_tray_icon = is_tray_icon;
  }

  @Override
  public void realmSet$order(int order) {
    this.order = order;
  }

  @Override
  public void realmSet$size(long size) {
    this.size = size;
  }

  @Override
  public void realmSet$sticker_pack_id(String sticker_pack_id) {
    this.sticker_pack_id = sticker_pack_id;
  }
}
