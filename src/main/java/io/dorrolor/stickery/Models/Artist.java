/*
 * Realm-stored record of an artist's profile: a name and id, an image URL and a file name, a title
 * and description, and links to a website and several social profiles. The realmGet$/realmSet$
 * pairs implement the generated proxy interface. For managed objects, Realm's proxy subclass
 * supplies its own versions of these accessors that read from and write to the database, which is
 * why updateFromObject goes through them and not through the fields. updateFromObject copies
 * another artist's data onto this one.
 */
package io.dorrolor.stickery.Models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_dorrolor_stickery_Models_ArtistRealmProxyInterface;

public class Artist extends RealmObject implements io_dorrolor_stickery_Models_ArtistRealmProxyInterface {
  public String name;
  public int id;
  public String image_url;
  public String title;
  public String description;
  public String website;
  public String dribbble;
  public String behance;
  public String instagram;
  public String twitter;
  public String facebook;
  public String tumblr;
  public String linkedin;
  public String creative_market;
  public String image_file_name;

  /**
   * Unmanaged instances skip the context injection and behave as plain objects that store values
   * in their fields.
   */
  public Artist() {
    // Managed proxies bind their Realm context on construction
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Copies every field except image_file_name, which keeps this object's current value. On a
   * managed object the setters write to the database, so the call must run inside a Realm write
   * transaction.
   */
  public void updateFromObject(Artist artist) {
    realmSet$id(artist.realmGet$id());
    realmSet$image_url(artist.realmGet$image_url());
    realmSet$name(artist.realmGet$name());
    realmSet$title(artist.realmGet$title());
    realmSet$description(artist.realmGet$description());
    realmSet$website(artist.realmGet$website());
    realmSet$dribbble(artist.realmGet$dribbble());
    realmSet$behance(artist.realmGet$behance());
    realmSet$instagram(artist.realmGet$instagram());
    realmSet$twitter(artist.realmGet$twitter());
    realmSet$facebook(artist.realmGet$facebook());
    realmSet$tumblr(artist.realmGet$tumblr());
    realmSet$linkedin(artist.realmGet$linkedin());
    realmSet$creative_market(artist.realmGet$creative_market());
  }

  /**
   * This and the following accessors are plain field reads and writes for unmanaged instances:
   * each getter returns its field and each setter assigns it.
   */
  @Override
  public String realmGet$behance() {
    return behance;
  }

  @Override
  public String realmGet$creative_market() {
    return creative_market;
  }

  @Override
  public String realmGet$description() {
    return description;
  }

  @Override
  public String realmGet$dribbble() {
    return dribbble;
  }

  @Override
  public String realmGet$facebook() {
    return facebook;
  }

  @Override
  public int realmGet$id() {
    return id;
  }

  @Override
  public String realmGet$image_file_name() {
    return image_file_name;
  }

  @Override
  public String realmGet$image_url() {
    return image_url;
  }

  @Override
  public String realmGet$instagram() {
    return instagram;
  }

  @Override
  public String realmGet$linkedin() {
    return linkedin;
  }

  @Override
  public String realmGet$name() {
    return name;
  }

  @Override
  public String realmGet$title() {
    return title;
  }

  @Override
  public String realmGet$tumblr() {
    return tumblr;
  }

  @Override
  public String realmGet$twitter() {
    return twitter;
  }

  @Override
  public String realmGet$website() {
    return website;
  }

  @Override
  public void realmSet$behance(String behance) {
    this.behance = behance;
  }

  @Override
  public void realmSet$creative_market(String creative_market) {
    this.creative_market = creative_market;
  }

  @Override
  public void realmSet$description(String description) {
    this.description = description;
  }

  @Override
  public void realmSet$dribbble(String dribbble) {
    this.dribbble = dribbble;
  }

  @Override
  public void realmSet$facebook(String facebook) {
    this.facebook = facebook;
  }

  @Override
  public void realmSet$id(int id) {
    this.id = id;
  }

  @Override
  public void realmSet$image_file_name(String image_file_name) {
    this.image_file_name = image_file_name;
  }

  @Override
  public void realmSet$image_url(String image_url) {
    this.image_url = image_url;
  }

  @Override
  public void realmSet$instagram(String instagram) {
    this.instagram = instagram;
  }

  @Override
  public void realmSet$linkedin(String linkedin) {
    this.linkedin = linkedin;
  }

  @Override
  public void realmSet$name(String name) {
    this.name = name;
  }

  @Override
  public void realmSet$title(String title) {
    this.title = title;
  }

  @Override
  public void realmSet$tumblr(String tumblr) {
    this.tumblr = tumblr;
  }

  @Override
  public void realmSet$twitter(String twitter) {
    this.twitter = twitter;
  }

  @Override
  public void realmSet$website(String website) {
    this.website = website;
  }
}
