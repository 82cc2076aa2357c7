/*
 * Plain holder for a share id, pack identifier and share URL.
 */
package io.dorrolor.stickery.Models;

public class SharePackResponseAPI {
  public String share_id;
  public String identifier;
  public String share_url;
}
