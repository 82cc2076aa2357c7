/*
 * Shows the pro screen, where updateScreen reads AppUtils.isPro once and shows either the buy
 * button or the pro status. A buy click fetches offerings from the Purchases SDK and then buys the
 * current offering's lifetime package. A completed purchase hands over to checkPurchases from
 * PurchaseActivity, and errors other than a user cancel show a long toast. The restore button
 * calls restorePurchases2 with true. The screen is refreshed again each time onProStatusChanged is
 * called.
 */
package io.dorrolor.stickery.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.dorrolor.stickery.R;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import io.dorrolor.stickery.PurchaseActivity;
import io.dorrolor.stickery.Utils.AppUtils;

/**
 * Lists what pro gives and offers its purchase and the restore of an earlier one.
 */
public class ProVersionActivity extends PurchaseActivity {
    private View buyButton;
    private View proStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_version);

        buyButton = findViewById(R.id.buyButton);
        proStatus = findViewById(R.id.proStatus);
        buyButton.setOnClickListener(this::onBuyClick);
        // The restore path goes entirely through PurchaseActivity; this screen only reacts
        // afterwards through onProStatusChanged.
        findViewById(R.id.restoreButton).setOnClickListener(v -> restorePurchases2(true));

        updateScreen();
    }

    private void updateScreen() {
        // Both views are set from one read, so exactly one of them is visible at a time.
        boolean pro = AppUtils.isPro();
        buyButton.setVisibility(pro ? View.GONE : View.VISIBLE);
        proStatus.setVisibility(pro ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProStatusChanged() {
        // Re-reading isPro here lets the buttons follow a purchase or restore without reopening
        // the screen.
        updateScreen();
    }

    /**
     * Buys the current offering's lifetime package; on success the pro flag is taken from the
     * billing service's purchaser info, as after a restore.
     */
    private void onBuyClick(View v) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(Offerings offerings) {
                Purchases.getSharedInstance().purchasePackage(ProVersionActivity.this, offerings.getCurrent().getLifetime(), new MakePurchaseListener() {
                    @Override
                    public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                        checkPurchases();
                    }

                    @Override
                    public void onError(PurchasesError error, boolean userCancelled) {
                        // A user backing out of the billing sheet is not treated as a failure, so
                        // no toast is shown then.
                        if (!userCancelled)
                            showPurchaseFailed();
                    }
                });
            }

            @Override
            public void onError(PurchasesError error) {
                // Failing to fetch the offerings ends the same way as a failed purchase, since
                // there is nothing to buy.
                showPurchaseFailed();
            }
        });
    }

    private void showPurchaseFailed() {
        Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
    }
}
