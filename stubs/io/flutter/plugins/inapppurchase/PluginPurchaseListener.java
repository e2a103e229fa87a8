// Stand-in for the in_app_purchase_android plugin (not the real plugin): the purchases listener
// the plugin gives the billing client. Purchases come only from Play billing, which is never
// connected here, so it is never told of one.
package io.flutter.plugins.inapppurchase;

import com.android.billingclient.api.PurchasesUpdatedListener;

public class PluginPurchaseListener implements PurchasesUpdatedListener {
    private final Messages.InAppPurchaseCallbackApi callbackApi;

    public PluginPurchaseListener(Messages.InAppPurchaseCallbackApi callbackApi) {
        this.callbackApi = callbackApi;
    }
}
