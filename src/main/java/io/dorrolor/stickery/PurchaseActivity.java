/*
 * Base activity that holds a Realm instance and the app's preferences for its lifetime and keeps
 * the local pro flag in step with the purchases SDK. Restored or fetched purchaser info is checked
 * for an active version_pro entitlement. When that differs from AppUtils.isPro(), the premium pref
 * and StickerCatalog.cachedFlag are changed together and onProStatusChanged notifies the subclass.
 * While resumed, the activity is the SDK's update listener, and each update triggers a fresh
 * fetch.
 */
package io.dorrolor.stickery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrolor.stickery.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import io.dorrolor.stickery.Utils.AppUtils;
import io.dorrolor.stickery.Utils.DialogHelper;
import io.dorrolor.stickery.c.StickerCatalog;
import io.dorrolor.stickery.crypto.Prefs;
import io.realm.Realm;

public class PurchaseActivity extends AppCompatActivity implements UpdatedPurchaserInfoListener {

    /**
     * Opened in onCreate and closed in onDestroy; subclasses must use it only between those calls.
     */
    public Realm realm;
    public SharedPreferences preferences;

    /**
     * Empty hook that subclasses override to refresh their UI after the pro flag flips.
     */
    public void onProStatusChanged() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.realm = Realm.getDefaultInstance();
        this.preferences = getApplicationContext().getSharedPreferences("preferences", 0);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        this.realm.close();
    }

    /**
     * Check this user for purchases
     */
    private void handleRestoredInfo(PurchaserInfo info) {
        Log.d("Purchases-Stickery", "Purchases restored");
        // Acts only on a change of status: if the entitlement and the local flag already agree,
        // nothing is written and the hook is not called.
        EntitlementInfo entitlement = info.getEntitlements().get("version_pro");
        if (entitlement != null && entitlement.isActive()) {
            if (!AppUtils.isPro()) {
                // User authorized in server with pro user
                Prefs.put("premium", "revenueCat-token-pro-version");
                StickerCatalog.cachedFlag = true;
                onProStatusChanged();
            }
        } else {
            if (AppUtils.isPro()) {
                // User isn't pro anymore
                Prefs.remove("premium");
                StickerCatalog.cachedFlag = false;
                onProStatusChanged();
            }
        }
    }

    public void checkPurchases() {
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                handleRestoredInfo(purchaserInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e("Purchases-Stickery", error.getMessage());
            }
        });
    }

    /**
     * Without a dialog it runs only until a restore has been recorded; passing true forces a
     * restore and shows a loading dialog.
     */
    public void restorePurchases2(boolean showDialog) {
        if (!this.preferences.getBoolean("purchases_restored", false) || showDialog) {
            if (showDialog){
                DialogHelper.showLoadingDialog(this, "");
            }
            Log.d("Purchases-Stickery", "Restoring purchases...");
            Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
                @Override
                public void onReceived(PurchaserInfo purchaserInfo) {
                    // Recorded first, so later silent calls skip the restore; checkPurchases then
                    // fetches the info once more.
                    PurchaseActivity.this.preferences.edit().putBoolean("purchases_restored", true).apply();
                    handleRestoredInfo(purchaserInfo);
                    PurchaseActivity.this.checkPurchases();
                    DialogHelper.dismissProgressDialog();
                }

                @Override
                public void onError(PurchasesError error) {
                    DialogHelper.dismissProgressDialog();
                    // A network error leaves the flag unset, so the silent restore is tried again
                    // on a later call; any other error marks the restore as done.
                    if (error.getCode() == PurchasesErrorCode.NetworkError) {
                        return;
                    }
                    PurchaseActivity.this.preferences.edit().putBoolean("purchases_restored", true).apply();
                    if (showDialog) {
                        Toast.makeText(PurchaseActivity.this, PurchaseActivity.this.getString(R.string.cant_restore), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so SDK updates go to the activity that most recently resumed.
        Purchases.getSharedInstance().setUpdatedPurchaserInfoListener(this);
    }

    @Override
    public void onReceived(PurchaserInfo purchaserInfo) {
        Log.d("Purchases-Stickery", "Checking purchase info");
        checkPurchases();
    }
}
