// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: told of purchases made or changed.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
}
