// Stand-in for the in_app_purchase_android plugin (not the real plugin): the purchases listener
// the plugin gives the billing client. Purchases come only from Play billing, which is never
// connected here, so an update is only logged.
package io.flutter.plugins.inapppurchase;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PluginPurchaseListener implements PurchasesUpdatedListener {
    private final Messages.InAppPurchaseCallbackApi callbackApi;

    public PluginPurchaseListener(Messages.InAppPurchaseCallbackApi callbackApi) {
        this.callbackApi = callbackApi;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.w("IN_APP_PURCHASE", "Purchases update without a billing connection: " + billingResult);
    }
}
