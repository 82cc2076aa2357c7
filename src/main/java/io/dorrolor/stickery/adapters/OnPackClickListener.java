/*
 * Callback through which the pack adapters report the sticker pack a user tapped.
 */
package io.dorrolor.stickery.adapters;

import io.dorrolor.stickery.Models.StickerPack;

public interface OnPackClickListener {
    public void onPackClick(StickerPack pack);
}
