/*
 * Fixed tables of integer attribute ids grouped under descriptive names. Each array is listed in
 * ascending order, and several ids appear in more than one array.
 */
package io.dorrolor.stickery;

public final class StyleableIds {
    public static final int[] colorAttrs = new int[]{2130968669,
            2130968670, 2130968671, 2130968756};

    public static final int[] textAttrs = new int[]{2130968800,
            2130968869, 2130968882, 2130969309,
            2130969312};

    public static final int[] iconAttrs = new int[]{2130969252};

    public static final int[] tintAttrs = new int[]{2130968756,
            2130968994, 2130969252};

    /**
     * The largest table, with fifteen ids in ascending order.
     */
    public static final int[] badgeAttrs = new int[]{2130968645,
            2130968951, 2130968989, 2130968990,
            2130968991, 2130968992, 2130969190,
            2130969191, 2130969192, 2130969193,
            2130969309, 2130969310, 2130969311,
            2130969312, 2130969441};

    public static final int[] shadowAttrs = new int[]{2130969218};

    public static final int[] borderAttrs = new int[]{2130968756, 2130969441};

    public static final int[] strokeAttrs = new int[]{2130969441};

    public static final int[] paddingAttrs = new int[]{2130968995,
            2130969252, 2130969441};
}
