// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: told when the user picks the app's own billing system.
package com.android.billingclient.api;

public interface UserChoiceBillingListener {
    void userSelectedAlternativeBilling(UserChoiceDetails userChoiceDetails);
}
