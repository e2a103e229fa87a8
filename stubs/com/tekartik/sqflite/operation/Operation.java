// Stand-in for the sqflite Flutter plugin (not the real plugin): one SQL operation with its
// arguments and its answer, as the plugin's Database runs it.
package com.tekartik.sqflite.operation;

public interface Operation {
    <T> T getArgument(String key);

    boolean hasArgument(String key);

    void success(Object result);

    void error(String errorCode, String errorMessage, Object data);
}
