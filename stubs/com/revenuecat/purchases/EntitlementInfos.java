// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfos: entitlements by id.
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {
    private final Map<String, Boolean> active;

    EntitlementInfos(Map<String, Boolean> active) {
        this.active = active;
    }

    /** Null for an entitlement the user never had. */
    public EntitlementInfo get(String identifier) {
        Boolean isActive = active.get(identifier);
        return isActive == null ? null : new EntitlementInfo(isActive);
    }
}
