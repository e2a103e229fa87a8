// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: told when a connection to Play billing is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
