// Stand-in for the in_app_purchase_android plugin's Pigeon messages (not the real plugin): only
// the types the project calls.
package io.flutter.plugins.inapppurchase;

public class Messages {
    /** A billing result as the Dart side receives it: the response code and the debug message. */
    public static final class PlatformBillingResult {
        public PlatformBillingResult(long responseCode, String debugMessage) {
        }
    }

    /** The answer to createAlternativeBillingOnlyReportingDetails: the result and the token. */
    public static final class PlatformAlternativeBillingOnlyReportingDetailsResponse {
        public PlatformAlternativeBillingOnlyReportingDetailsResponse(PlatformBillingResult billingResult,
                String externalTransactionToken) {
        }
    }

    /** A Pigeon result handed to an asynchronous host call. */
    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }
    /** The product types of Play Billing. */
    public enum PlatformProductType {
        INAPP,
        SUBS
    }

    /** One product of a user-choice billing selection. */
    public static final class PlatformUserChoiceProduct {
        public PlatformUserChoiceProduct(String id, String offerToken, PlatformProductType type) {
        }
    }

    /** A user-choice billing selection as the Dart side receives it. */
    public static final class PlatformUserChoiceDetails {
        public PlatformUserChoiceDetails(String originalExternalTransactionId, String externalTransactionToken,
                java.util.List<PlatformUserChoiceProduct> products) {
        }
    }

    /** A Pigeon result with no value. */
    public interface VoidResult {
        void success();

        void error(Throwable error);
    }

    /** Calls from the plugin to the Dart side, over one BasicMessageChannel per method. */
    public static class InAppPurchaseCallbackApi {
        public final io.flutter.plugin.common.BinaryMessenger binaryMessenger;

        public InAppPurchaseCallbackApi(io.flutter.plugin.common.BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        @SuppressWarnings("unchecked")
        public static io.flutter.plugin.common.MessageCodec<Object> getCodec() {
            return (io.flutter.plugin.common.MessageCodec<Object>) (Object) io.flutter.plugin.common.StandardMessageCodec.INSTANCE;
        }

        /** Sends the user's alternative-billing choice to Dart; the result gets Dart's answer. */
        public void userSelectedalternativeBilling(PlatformUserChoiceDetails detailsArg, VoidResult result) {
            final String channelName =
                    "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling";
            io.flutter.plugin.common.BasicMessageChannel<Object> channel =
                    new io.flutter.plugin.common.BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
            channel.send(new java.util.ArrayList<Object>(java.util.Collections.singletonList(detailsArg)), channelReply -> {
                if (channelReply instanceof java.util.List) {
                    java.util.List<Object> listReply = (java.util.List<Object>) channelReply;
                    if (listReply.size() > 1) {
                        result.error(new RuntimeException(listReply.get(0) + ": " + listReply.get(1)));
                    } else {
                        result.success();
                    }
                } else {
                    result.error(new RuntimeException("Unable to establish connection on channel: '" + channelName + "'."));
                }
            });
        }
    }
    /** The answer to getBillingConfigAsync: the result and the country code. */
    public static final class PlatformBillingConfigResponse {
        public PlatformBillingConfigResponse(PlatformBillingResult billingResult, String countryCode) {
        }
    }

    /** Which billing system the client offers the user. */
    public enum PlatformBillingChoiceMode {
        PLAY_BILLING_ONLY,
        ALTERNATIVE_BILLING_ONLY,
        USER_CHOICE_BILLING
    }

    /** The pending-purchases options the Dart side asks for. */
    public static final class PlatformPendingPurchasesParams {
        public final boolean enablePrepaidPlans;

        public PlatformPendingPurchasesParams(boolean enablePrepaidPlans) {
            this.enablePrepaidPlans = enablePrepaidPlans;
        }
    }

    /** An error the Dart side receives as [code, message, details]. */
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** The reply list for an error: [code, message, details] for a FlutterError, else [class, text, stack]. */
    public static java.util.ArrayList<Object> wrapError(Throwable exception) {
        java.util.ArrayList<Object> errorList = new java.util.ArrayList<>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.toString());
            errorList.add(exception.getClass().getSimpleName());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + android.util.Log.getStackTraceString(exception));
        }
        return errorList;
    }
}
