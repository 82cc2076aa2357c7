// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesError: an error code with its message.
package com.revenuecat.purchases;

public class PurchasesError {
    private final PurchasesErrorCode code;

    PurchasesError(PurchasesErrorCode code) {
        this.code = code;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return code.getDescription();
    }
}
