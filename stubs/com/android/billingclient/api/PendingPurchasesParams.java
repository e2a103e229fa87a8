// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: which kinds of pending purchases the app accepts.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    /** Private in the real library (public: newBuilder().enableOneTimeProducts()...build()). */
    public PendingPurchasesParams(boolean prepaidPlansEnabled) {
    }
}
