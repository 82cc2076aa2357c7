// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter: the base of the
// stand-in filters, each a colour matrix (android.graphics.ColorMatrix, 0..255 scale).
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

public class GPUImageFilter {

    private final ColorMatrix colorMatrix;

    GPUImageFilter(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
    }

    /** The stand-in's own accessor: the matrix GPUImage draws with. */
    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }
}
