// Stand-in for the interface Realm's annotation processor generates for the model Artist: one
// realmGet$/realmSet$ pair per persisted field, which the model implements.
package io.realm;

public interface io_dorrolor_stickery_Models_ArtistRealmProxyInterface {
    public String realmGet$behance();
    public String realmGet$creative_market();
    public String realmGet$description();
    public String realmGet$dribbble();
    public String realmGet$facebook();
    public int realmGet$id();
    public String realmGet$image_file_name();
    public String realmGet$image_url();
    public String realmGet$instagram();
    public String realmGet$linkedin();
    public String realmGet$name();
    public String realmGet$title();
    public String realmGet$tumblr();
    public String realmGet$twitter();
    public String realmGet$website();
    public void realmSet$behance(String behance);
    public void realmSet$creative_market(String creative_market);
    public void realmSet$description(String description);
    public void realmSet$dribbble(String dribbble);
    public void realmSet$facebook(String facebook);
    public void realmSet$id(int id);
    public void realmSet$image_file_name(String image_file_name);
    public void realmSet$image_url(String image_url);
    public void realmSet$instagram(String instagram);
    public void realmSet$linkedin(String linkedin);
    public void realmSet$name(String name);
    public void realmSet$title(String title);
    public void realmSet$tumblr(String tumblr);
    public void realmSet$twitter(String twitter);
    public void realmSet$website(String website);
}
