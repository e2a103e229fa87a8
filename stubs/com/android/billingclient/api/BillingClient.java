// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: the client and its builder. The builder's zz* fields and zza() are the
// real library's (private there); the project's code builds the client from them itself.
package com.android.billingclient.api;

import android.content.Context;

public abstract class BillingClient {
    public abstract void startConnection(BillingClientStateListener listener);

    public static final class Builder {
        private final Context context;
        /** Pending-purchases params (enablePendingPurchases). */
        public PendingPurchasesParams zzb;
        /** The purchases listener (setListener). */
        public PurchasesUpdatedListener zzd;
        /** The user-choice billing listener (enableUserChoiceBilling). */
        public UserChoiceBillingListener zzh;
        /** Alternative billing only (enableAlternativeBillingOnly). */
        public boolean zzj;

        public Builder(Context context) {
            this.context = context;
        }

        /** Whether build() makes a zzcc rather than a BillingClientImpl; this stand-in always picks BillingClientImpl. */
        public boolean zza() {
            return false;
        }
    }
}
