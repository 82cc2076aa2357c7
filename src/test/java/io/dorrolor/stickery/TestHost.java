package io.dorrolor.stickery;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.revenuecat.purchases.Purchases;

import io.dorrolor.stickery.c.StickerCatalog;
import io.realm.Realm;
import keystore.KeystoreStandIn;
import server.BackendServer;

/**
 * The host's part for tests and the start: the backend stand-in on a free port with both base URL
 * settings pointed at it, the keystore stand-in installed, and an empty store and an unpaid user
 * before each test.
 */
public final class TestHost {
    /**
     * Started once per process and reused by every later setUp call.
     */
    public static BackendServer server;

    private TestHost() {}

    public static BackendServer setUp() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
        // Reset on every call, not only when the server starts.
        System.setProperty("stickery.api.url", server.getBaseUrl());
        System.setProperty("analytics.api.url", server.getBaseUrl());
        KeystoreStandIn.install();
        Purchases.setEntitlementActiveForTest("version_pro", false);
        StickerCatalog.cachedFlag = false;
        // FileProvider keeps the roots it first saw, and each test has its own files dir
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleeps give the ten seconds. The looper idles before each check, so
        // posted callbacks run first; a timeout returns false rather than throwing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Binds a new holder to position first, then to first + 1 before the first one's download has
     * ended, and checks that the end of that download leaves the image the second bind showed.
     */
    public static void assertReboundRowKeepsItsImage(RecyclerView.Adapter adapter, ViewGroup parent, int first, int imageId,
                                                     BooleanSupplier firstDownloadEnded) throws InterruptedException {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(first));
        adapter.onBindViewHolder(holder, first);
        // Rebinds the same holder, as a recycled row would be, while the first download still
        // runs.
        adapter.onBindViewHolder(holder, first + 1);
        ImageView image = holder.itemView.findViewById(imageId);
        Drawable shown = image.getDrawable();
        assertTrue(waitFor(firstDownloadEnded));
        assertSame(shown, image.getDrawable());
    }

    /** The next activity the app started from that one, waited for. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent seen is kept in the array.
        assertTrue(waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    /** The first text view under that view showing that text, or null. */
    public static View find(View view, String text) {
        // Depth first, each view before its children; the text must match exactly, untrimmed.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts shown under that view, in layout order, trimmed. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Whitespace-only text still adds an empty string after trimming.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
