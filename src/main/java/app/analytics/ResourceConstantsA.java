package app.analytics;

/**
 * Resource id used by the library.
 */
public final class ResourceConstantsA {
    /**
     * Compiled resource id; it must match the resource table of the build it ships in.
     */
    public static final int resId = 2131099865;
}
