/*
 * Fixed-size grid of ints kept in one flat array with no bounds checks of its own beyond the
 * array's.
 */
package io.dorrolor.stickery.Views.seam;

public class PixelGrid {

    private final int[] pixels;
    private final int width;
    private final int height;

    public PixelGrid(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public final int get(int x, int y) {
        // Row-major: for example (2, 1) in a width-5 grid is index 7.
        return this.pixels[y * width + x];
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void set(int x, int y, int value) {
        this.pixels[y * width + x] = value;
    }
}
