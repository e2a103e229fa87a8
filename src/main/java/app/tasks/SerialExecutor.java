/*
 * Chains tasks by wrapping each one in a TypedTask of kind 0, whose finally block calls runNext.
 * The end of one task thus hands the next queued task to the wrapped executor. Within this class,
 * queue and active change only while lock is held.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one after another on the wrapped executor.
 */
public final class SerialExecutor implements Executor {
    public final Executor executor;
    public final ArrayDeque<Runnable> queue;
    public final Object lock;
    public Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        this.queue = new ArrayDeque();
        this.lock = new Object();
    }

    public final void runNext() {
        synchronized (this.lock) {
            Runnable runnable;
            Object object = runnable = this.queue.poll();
            // An empty poll sets active to null, which lets the next execute call start the chain
            // again.
            this.active = runnable;
            if (object != null) {
                this.executor.execute(runnable);
            }
            return;
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            this.queue.offer(new TypedTask(runnable, 0, this));
            if (this.active == null) {
                this.runNext();
            }
            return;
        }
    }
}
