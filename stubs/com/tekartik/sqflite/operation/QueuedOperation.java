// Stand-in for the sqflite Flutter plugin (not the real plugin): an operation that waits in a
// database's queue until no transaction is open.
package com.tekartik.sqflite.operation;

public class QueuedOperation {
    public final Runnable runnable;

    public QueuedOperation(Operation operation, Runnable runnable) {
        this.runnable = runnable;
    }
}
