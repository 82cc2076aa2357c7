/*
 * Grid that stores each pixel's brightness instead of its colour.
 */
package io.dorrolor.stickery.Views.seam;

public final class BrightnessGrid extends PixelGrid {

    public BrightnessGrid(int width, int height) {
        super(width, height);
    }

    private int brightness(int color) {
        // Sums the red, green and blue bytes and ignores alpha, so values range from 0 to 765.
        return ((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff);
    }

    public final void setPixelFromColor(int x, int y, int color) {
        this.set(x, y, this.brightness(color));
    }
}
