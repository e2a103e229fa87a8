// Stand-in for the sqflite Flutter plugin (not the real plugin): an operation read from a method
// call, answered through the call's result.
package com.tekartik.sqflite.operation;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallOperation implements Operation {
    public final MethodCall methodCall;
    public final MethodChannel.Result result;

    public MethodCallOperation(MethodCall methodCall, MethodChannel.Result result) {
        this.methodCall = methodCall;
        this.result = result;
    }

    @Override
    public <T> T getArgument(String key) {
        return methodCall.argument(key);
    }

    @Override
    public boolean hasArgument(String key) {
        return methodCall.hasArgument(key);
    }

    @Override
    public void success(Object result) {
        this.result.success(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object data) {
        this.result.error(errorCode, errorMessage, data);
    }
}
