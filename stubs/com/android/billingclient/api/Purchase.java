// Stand-in for Google Play Billing (com.android.billingclient:billing), which needs Play services
// and Google's servers: one purchase as Play reports it (its JSON and signature).
package com.android.billingclient.api;

public final class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
