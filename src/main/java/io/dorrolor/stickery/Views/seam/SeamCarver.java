/*
 * Builds an energy map from a bitmap's brightness gradients and then finds the highest-energy
 * pixel near a given point. Energy is computed once in the constructor and only at odd interior
 * pixels; all other cells stay 0.
 */
package io.dorrolor.stickery.Views.seam;

import android.graphics.Bitmap;
import android.graphics.Point;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class SeamCarver extends PixelGrid {

    public SeamCarver(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        computeEnergy(bitmap);
    }

    private void computeEnergy(Bitmap bitmap) {
        // initialize brightness grid
        BrightnessGrid brightnessGrid = new BrightnessGrid(bitmap.getWidth(), bitmap.getHeight());

        // Odd rows 1, 3, 5 up to height−2; with a height under 3 the range is empty and no rows
        // are visited.
        IntProgression rows = RangesKt.step(new IntRange(1, getHeight() - 2), 2);

        int firstY = rows.getFirst();
        int lastY = rows.getLast();
        int stepY = rows.getStep();

        // Generic progression loop that also handles negative steps; here the step is always 2.
        for (int y = firstY; stepY >= 0 ? y <= lastY : y >= lastY; y += stepY) {

            IntProgression columns = RangesKt.step(new IntRange(1, getWidth() - 2), 2);

            int firstX = columns.getFirst();
            int lastX = columns.getLast();
            int stepX = columns.getStep();

            for (int x = firstX; stepX >= 0 ? x <= lastX : x >= lastX; x += stepX) {

                // compute brightness for the pixels read below, the left and top ones too, so
                // column 0 and row 0 are not left at 0
                brightnessGrid.setPixelFromColor(x - 1, y, bitmap.getPixel(x - 1, y));
                brightnessGrid.setPixelFromColor(x, y - 1, bitmap.getPixel(x, y - 1));
                brightnessGrid.setPixelFromColor(x, y, bitmap.getPixel(x, y));
                brightnessGrid.setPixelFromColor(x +1, y, bitmap.getPixel(x +1, y));
                brightnessGrid.setPixelFromColor(x, y + 1, bitmap.getPixel(x, y + 1));
                brightnessGrid.setPixelFromColor(x + 1, y+ 1, bitmap.getPixel(x+ 1, y + 1));

                // compute brightness differences in both directions
                int xLum = Math.abs(brightnessGrid.get(x-1, y) - brightnessGrid.get(x+1, y));
                int yLum = Math.abs(brightnessGrid.get(x, y-1) - brightnessGrid.get(x, y+1));
                // Energy is the sum of the horizontal and vertical brightness differences across
                // the centre pixel; for example left 100, right 40, top 200, bottom 200 gives 60.
                this.set(x, y, xLum + yLum);
            }
        }
    }

    /**
     * Scans a (2·size+1)² window; size 1 checks 3x3 cells.
     */
    public final Point findBestPoint(int x, int y, int size) {
        int maxEnergy = 0;
        int maxX = x;
        int maxY = y;

        for(int j = -size; j <= size; j++) {
            for(int i = -size; i <= size; i++) {

                // Clamping keeps reads inside the grid, so near an edge the border cells are read
                // more than once.
                int xp = RangesKt.coerceIn(x + i, 0, getWidth() - 1);
                int yp = RangesKt.coerceIn(y + j, 0, getHeight() - 1);

                int energy = get(xp, yp);
                // Strict comparison keeps the first maximum in row-by-row order; if every energy
                // is 0, the unclamped (x, y) is returned.
                if (energy > maxEnergy) {
                    maxEnergy = energy;
                    maxX = xp;
                    maxY = yp;
                }
            }
        }

        return new Point(maxX, maxY);
    }

}
