package io.dorrolor.stickery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
    public static BackendServer server;

    private TestHost() {}

    public static BackendServer setUp() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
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
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
