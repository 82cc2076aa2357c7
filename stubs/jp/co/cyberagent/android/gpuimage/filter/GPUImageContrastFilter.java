// Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter:
// (rgb - 0.5) * contrast + 0.5, alpha kept.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.ColorMatrix;

public class GPUImageContrastFilter extends GPUImageFilter {

    public GPUImageContrastFilter(float contrast) {
        super(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, 127.5f * (1 - contrast),
                0, contrast, 0, 0, 127.5f * (1 - contrast),
                0, 0, contrast, 0, 127.5f * (1 - contrast),
                0, 0, 0, 1, 0}));
    }
}
