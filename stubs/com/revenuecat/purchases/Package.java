// Stand-in for RevenueCat's com.revenuecat.purchases.Package: a product on sale in an offering.
package com.revenuecat.purchases;

public class Package {
    Package() {
    }
}
