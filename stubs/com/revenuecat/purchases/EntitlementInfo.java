// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfo: one entitlement's state.
package com.revenuecat.purchases;

public class EntitlementInfo {
    private final boolean isActive;

    EntitlementInfo(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
