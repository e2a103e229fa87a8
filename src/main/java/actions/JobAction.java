package actions;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

/**
 * Runnable acting on a coroutine job. Kind 6 cancels the job, when there is one.
 */
public final class JobAction implements Runnable {
    public final int kind;
    public final Object target;

    public JobAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 6 && this.target != null) {
            ((Job) this.target).cancel((CancellationException) null);
        }
    }
}
