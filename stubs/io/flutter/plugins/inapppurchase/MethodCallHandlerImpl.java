// Stand-in for the in_app_purchase_android plugin (not the real plugin): the plugin's state that
// the project's startConnection code reads and fills in. The billing client it builds never
// connects (see BillingClientImpl), so every purchase stays unpaid.
package io.flutter.plugins.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class MethodCallHandlerImpl {
    /** Private in the real plugin, as are applicationContext and callbackApi. */
    public BillingClient billingClient;
    public final Context applicationContext;
    public final Messages.InAppPurchaseCallbackApi callbackApi;

    public MethodCallHandlerImpl(Context applicationContext, Messages.InAppPurchaseCallbackApi callbackApi) {
        this.applicationContext = applicationContext;
        this.callbackApi = callbackApi;
    }

    /** The listener startConnection gives the client (an anonymous class in the real plugin). */
    public static final class StartConnectionListener implements BillingClientStateListener {
        private final MethodCallHandlerImpl handler;
        private final Messages.Result<Messages.PlatformBillingResult> result;
        private boolean alreadyFinished;

        public StartConnectionListener(MethodCallHandlerImpl handler,
                Messages.Result<Messages.PlatformBillingResult> result, long handle) {
            this.handler = handler;
            this.result = result;
        }

        /** Answers the Dart call once; a second finish is only logged. */
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (alreadyFinished) {
                Log.d("InAppPurchasePlugin", "Tried to call onBillingSetupFinished multiple times.");
                return;
            }
            alreadyFinished = true;
            result.success(Translator.fromBillingResult(billingResult));
        }
    }
}
