/*
 * Holds the data for one selectable item, such as an image, a name, a color, a font, a shape, a
 * filter or a width, plus a pro flag. Each constructor fills a different subset and leaves the
 * rest at Java defaults: null, false or 0.
 */
package io.dorrolor.stickery.Models;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class StudioItem {

    public String item_image;
    public String item_name;
    public String color;
    public String font;
    public String shape_image_name;
    public boolean isPro;
    public int width;
    public GPUImageFilter imageFilter;

    public StudioItem(String item_image)
    {
        this.item_image = item_image;
    }

    public StudioItem(String item_image, String item_name, String color, String fontType, String shapeImageName, boolean isPro) {
        this.item_image = item_image;
        this.item_name = item_name;
        this.color = color;
        this.font = fontType;
        this.shape_image_name = shapeImageName;
        this.isPro = isPro;
        this.width = 0;
    }

    /**
     * Filter items leave color, font, shape and width unset.
     */
    public StudioItem(String item_image, String item_name, GPUImageFilter imageFilter, boolean isPro)
    {
        this.item_image = item_image;
        this.item_name= item_name;
        this.isPro = isPro;
        this.imageFilter = imageFilter;
    }

    /**
     * Width items set color, font and shape to null explicitly, which matches their defaults.
     */
    public StudioItem(String item_image, String item_name, int width, boolean isPro) {
        this.item_image = item_image;
        this.item_name = item_name;
        this.color = null;
        this.font = null;
        this.shape_image_name = null;
        this.isPro = isPro;
        this.width = width;
    }
}
