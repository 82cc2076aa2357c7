// Stand-in for RevenueCat's com.revenuecat.purchases.Offering: one offering's packages.
package com.revenuecat.purchases;

public class Offering {
    private final Package lifetime;

    Offering(Package lifetime) {
        this.lifetime = lifetime;
    }

    public Package getLifetime() {
        return lifetime;
    }
}
