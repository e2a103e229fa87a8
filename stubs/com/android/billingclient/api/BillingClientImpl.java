// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers. Play billing is never reachable here: a connection attempt finishes with
// BILLING_UNAVAILABLE, the client is never ready, and so nothing is ever bought (unpaid).
package com.android.billingclient.api;

import android.content.Context;

/**
 * A billing client whose startConnection reports BILLING_UNAVAILABLE at once, on the calling
 * thread, and never binds to anything, unlike the library's client, which binds to the Play
 * Store's billing service and reports the setup result later.
 */
public class BillingClientImpl extends BillingClient {
    /** BillingResponseCode.BILLING_UNAVAILABLE. */
    public static final int BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final PendingPurchasesParams pendingPurchasesParams;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final UserChoiceBillingListener userChoiceBillingListener;

    public BillingClientImpl(Context context, BillingClient.Builder builder) {
        this(null, context, null, null, builder);
    }

    public BillingClientImpl(PendingPurchasesParams pendingPurchasesParams, Context context, BillingClient.Builder builder) {
        this(pendingPurchasesParams, context, null, null, builder);
    }

    public BillingClientImpl(PendingPurchasesParams pendingPurchasesParams, Context context,
            PurchasesUpdatedListener listener, BillingClient.Builder builder) {
        this(pendingPurchasesParams, context, listener, null, builder);
    }

    public BillingClientImpl(PendingPurchasesParams pendingPurchasesParams, Context context,
            PurchasesUpdatedListener listener, UserChoiceBillingListener userChoiceBillingListener,
            BillingClient.Builder builder) {
        this.context = context.getApplicationContext();
        this.pendingPurchasesParams = pendingPurchasesParams;
        this.purchasesUpdatedListener = listener;
        this.userChoiceBillingListener = userChoiceBillingListener;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResult.newBuilder()
                .setResponseCode(BILLING_UNAVAILABLE)
                .setDebugMessage("Billing service unavailable on device.")
                .build());
    }
}
