// Stand-in for the in_app_purchase_android plugin's Pigeon code (not the real plugin): the Result a
// host call that answers a PlatformBillingResult hands to its implementation (an anonymous class there). Success replies [value];
// an error replies with Messages.wrapError.
package io.flutter.plugins.inapppurchase;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

public final class ReplyResult implements Messages.Result<Messages.PlatformBillingResult> {
    private final BasicMessageChannel.Reply<Object> reply;

    /** kind: which host call the result answers (1 = startConnection); every kind replies the same way. */
    public ReplyResult(BasicMessageChannel.Reply<Object> reply, int kind) {
        this.reply = reply;
    }

    @Override
    public void success(Messages.PlatformBillingResult result) {
        ArrayList<Object> wrapped = new ArrayList<>();
        wrapped.add(0, result);
        reply.reply(wrapped);
    }

    @Override
    public void error(Throwable error) {
        reply.reply(Messages.wrapError(error));
    }
}
