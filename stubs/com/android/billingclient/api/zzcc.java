// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: the real library's zzcc variant of the client (same constructors); it
// behaves as BillingClientImpl here.
package com.android.billingclient.api;

import android.content.Context;

public class zzcc extends BillingClientImpl {
    public zzcc(Context context, BillingClient.Builder builder) {
        super(context, builder);
    }

    public zzcc(PendingPurchasesParams pendingPurchasesParams, Context context, BillingClient.Builder builder) {
        super(pendingPurchasesParams, context, builder);
    }

    public zzcc(PendingPurchasesParams pendingPurchasesParams, Context context,
            PurchasesUpdatedListener listener, BillingClient.Builder builder) {
        super(pendingPurchasesParams, context, listener, builder);
    }

    public zzcc(PendingPurchasesParams pendingPurchasesParams, Context context,
            PurchasesUpdatedListener listener, UserChoiceBillingListener userChoiceBillingListener,
            BillingClient.Builder builder) {
        super(pendingPurchasesParams, context, listener, userChoiceBillingListener, builder);
    }
}
