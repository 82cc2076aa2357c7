// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase: only the type that
// RevenueCat's MakePurchaseListener names; the billing stand-in never completes a purchase.
package com.android.billingclient.api;

public class Purchase {
}
