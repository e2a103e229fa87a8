// Stand-in for the in_app_purchase_android plugin's Translator (not the real plugin): only the
// members the project calls.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.UserChoiceDetails;

public final class Translator {
    private Translator() {
    }

    public static Messages.PlatformBillingResult fromBillingResult(BillingResult billingResult) {
        return new Messages.PlatformBillingResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }
    /** The user's choice as the Dart side reads it; only "subs" products are SUBS. */
    public static Messages.PlatformUserChoiceDetails fromUserChoiceDetails(UserChoiceDetails userChoiceDetails) {
        java.util.List<Messages.PlatformUserChoiceProduct> products = new java.util.ArrayList<>();
        for (UserChoiceDetails.Product product : userChoiceDetails.getProducts()) {
            products.add(new Messages.PlatformUserChoiceProduct(product.getId(), product.getOfferToken(),
                    "subs".equals(product.getType()) ? Messages.PlatformProductType.SUBS : Messages.PlatformProductType.INAPP));
        }
        return new Messages.PlatformUserChoiceDetails(userChoiceDetails.getOriginalExternalTransactionId(),
                userChoiceDetails.getExternalTransactionToken(), products);
    }
}
