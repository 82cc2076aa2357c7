/*
 * Pro state combines an in-memory flag with an encrypted stored value. The int and boolean helpers
 * all use one private "preferences" file opened through StickeryApp's application context, and
 * missing keys read as 0 and false. Writes use apply, so they are queued to disk without waiting.
 */
package io.dorrolor.stickery.Utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import io.dorrolor.stickery.StickeryApp;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.crypto.Prefs;

import java.util.UUID;

/**
 * Static helpers: the pro state, unit and colour conversions, the plain values kept in the
 * "preferences" file, and file names.
 */
public final class AppUtils {

    /**
     * Pro when PurchaseActivity cached it, else when the encrypted "premium" value is stored.
     */
    public static boolean isPro() {
        // The cached flag is checked first, so the encrypted store is read only when it is false;
        // any non-empty stored value counts as pro.
        return StickerCatalog.cachedFlag || !Prefs.get("premium").isEmpty();
    }

    public static int dpToPx(float dp) {
        // Uses the system display density, e.g. 4 dp at density 2.75 gives 11 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void transitionTabColor(int fromColor, int toColor, TextView label) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> label.setTextColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    /**
     * "#RRGGBB" with alpha 0 to 1 gives "#AARRGGBB".
     */
    public static String colorWithAlpha(String hexColor, float alpha) {
        // Alpha 0.5 gives round(127.5) = 128, hex 80, so "#FF0000" becomes "#80FF0000"; the first
        // character of hexColor is dropped, whatever it is.
        return String.format("#%02X%s", Math.round(alpha * 255), hexColor.substring(1));
    }

    private static SharedPreferences preferences() {
        return StickeryApp.getAppContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String generateUniqueName() {
        // A random UUID, so generated names do not collide in practice.
        return UUID.randomUUID().toString();
    }

    public static String getDefaultFileName() {
        return generateUniqueName() + ".webp";
    }

    public static int[] parseColorToRgb(String hexColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        int color = Color.parseColor(hexColor);
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    public static void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public static void hideView(View v) {
        v.setVisibility(View.GONE);
    }
}
