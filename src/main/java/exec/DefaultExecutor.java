package exec;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread.
 */
public final class DefaultExecutor implements Executor {
    @Override
    public final void execute(Runnable runnable) {
        runnable.run();
    }
}
