// Stand-in for RevenueCat's com.revenuecat.purchases.PurchaserInfo: the user's entitlements.
package com.revenuecat.purchases;

/**
 * Only entitlements here; RevenueCat's class also gives subscriptions and dates.
 */
public class PurchaserInfo {
    private final EntitlementInfos entitlements;

    PurchaserInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
