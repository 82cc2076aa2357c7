// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesErrorCode: the codes the app and the stand-in use.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    NetworkError("Error performing request."),
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
