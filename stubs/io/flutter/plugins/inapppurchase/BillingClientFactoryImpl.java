// Stand-in for the in_app_purchase_android plugin (not the real plugin): the listener that sends
// the user's alternative-billing choice to the Dart side.
package io.flutter.plugins.inapppurchase;

import android.util.Log;

import com.android.billingclient.api.UserChoiceBillingListener;

public final class BillingClientFactoryImpl {
    private BillingClientFactoryImpl() {
    }

    public static UserChoiceBillingListener createUserChoiceBillingListener(Messages.InAppPurchaseCallbackApi callbackApi) {
        return userChoiceDetails -> callbackApi.userSelectedalternativeBilling(
                Translator.fromUserChoiceDetails(userChoiceDetails),
                new Messages.VoidResult() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void error(Throwable error) {
                        Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: " + error);
                    }
                });
    }
}
