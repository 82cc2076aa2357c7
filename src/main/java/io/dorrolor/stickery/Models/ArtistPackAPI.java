/*
 * Plain holder pairing an id with an is_artist flag.
 */
package io.dorrolor.stickery.Models;

public class ArtistPackAPI {
    public int id;
    public boolean is_artist;
}
