package app.analytics;

/**
 * Styleable attribute arrays and attribute indexes used by the library.
 */
public final class StyleableIds {
    /**
     * Attribute id arrays for obtaining styled attributes. The index constants refer to positions
     * within these arrays, so reordering entries breaks them.
     */
    public static final int[] attrsPrimary = new int[]{2130968756, 2130969441};
    public static final int[] attrsSecondary = new int[]{2130968995, 2130969252, 2130969441};
    public static final int stateOne = 1;
    public static final int stateTwo = 2;
}
