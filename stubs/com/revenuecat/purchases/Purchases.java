// Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (old PurchaserInfo API): a local billing
// service that answers unpaid; only a test's own call (setEntitlementActiveForTest) makes an entitlement active.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener;

import java.util.HashMap;
import java.util.Map;

public class Purchases {

    // Entitlement id -> active; kept for the process, like the store's record of the user.
    private static final Map<String, Boolean> entitlements = new HashMap<>();
    private static Purchases sharedInstance;

    private UpdatedPurchaserInfoListener updatedListener;

    public static void setDebugLogsEnabled(boolean enabled) {
        // The stand-in writes no logs.
    }

    public static Purchases configure(Context context, String apiKey) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    /**
     * Null before configure; RevenueCat's getter throws instead.
     */
    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    /** For tests only: nothing in the app calls this. Tells the registered update listener. */
    public static void setEntitlementActiveForTest(String entitlementId, boolean active) {
        entitlements.put(entitlementId, active);
        if (sharedInstance != null && sharedInstance.updatedListener != null) {
            UpdatedPurchaserInfoListener l = sharedInstance.updatedListener;
            PurchaserInfo info = currentInfo();
            post(() -> l.onReceived(info));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static PurchaserInfo currentInfo() {
        return new PurchaserInfo(new EntitlementInfos(new HashMap<>(entitlements)));
    }

    public void getPurchaserInfo(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = currentInfo();
        post(() -> listener.onReceived(info));
    }

    public void restorePurchases(ReceivePurchaserInfoListener listener) {
        PurchaserInfo info = currentInfo();
        post(() -> listener.onReceived(info));
    }

    public void setUpdatedPurchaserInfoListener(UpdatedPurchaserInfoListener listener) {
        updatedListener = listener;
    }

    public void getOfferings(ReceiveOfferingsListener listener) {
        Offerings offerings = new Offerings(new Offering(new Package()));
        post(() -> listener.onReceived(offerings));
    }

    // Unpaid: the store never completes a purchase.
    public void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        post(() -> listener.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError), false));
    }
}
