/*
 * Sets up Realm with schema version 3 and its migration, then the purchases SDK, analytics and
 * mobile ads, and publishes the static instance last.
 */
package io.dorrolor.stickery;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Purchases;

import io.dorrolor.stickery.migration.SchemaMigration;
import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Application subclass that configures the database, purchases, analytics and ads once per process
 * and exposes a static handle to itself.
 */
public class StickeryApp extends Application {

    /**
     * Assigned at the end of onCreate, so getInstance returns null and getAppContext cannot be
     * used before that point.
     */
    private static StickeryApp instance;
    public Context appContext;


    public static Context getAppContext() {
        return StickeryApp.getInstance().appContext;
    }

    public static synchronized StickeryApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Realm.init(this);
        // Every default Realm instance opened later, such as the one in PurchaseActivity, uses
        // this configuration; raising the schema version needs a matching step in SchemaMigration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(3).migration(new SchemaMigration()).build());
        Purchases.setDebugLogsEnabled(false);
        Purchases.configure(this, "REVENUECAT_API_KEY");
        FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, "ADMOB_APP_ID");

        instance = this;
    }
}
