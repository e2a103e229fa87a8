/*
 * Serves two unrelated roles that share three untyped fields, so the constructor used decides
 * which entry point works. Built from a dispatcher, load info and load data, accept forwards a
 * canceled load to a media source listener. Built from a coroutine context, start mode and block,
 * attachCompleter runs the block as a coroutine tied to a future's completer. Calling the other
 * entry point fails on the casts.
 */
package app.player.bridge;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.work.DirectExecutor;

import actions.JobAction;
import exec.CompleterBlock;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class MediaSourceLoadLauncher implements Consumer, CallbackToFutureAdapter.Resolver {
    public final Object first;
    public final Object second;
    public final Object third;

    public MediaSourceLoadLauncher(CoroutineContext context, CoroutineStart startMode, Function2 block) {
        this.first = context;
        this.second = startMode;
        this.third = (Function2) block;
    }

    @Override
    public void accept(Object listener) {
        ((MediaSourceEventListener) listener).onLoadCanceled(((MediaSourceEventListener.EventDispatcher) this.first).windowIndex, ((MediaSourceEventListener.EventDispatcher) this.first).mediaPeriodId, (LoadEventInfo) this.second, (MediaLoadData) this.third);
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        Job.Key jobKey = Job.Key;
        CoroutineContext context = (CoroutineContext) this.first;
        // The Job is looked up in the given context and is null when the context has none. It goes
        // into the action registered on the completer below, which the direct executor runs on the
        // thread that cancels the future.
        Job job = context.get(jobKey);
        JobAction cancelJob = new JobAction(6, job);
        DirectExecutor executor = DirectExecutor.INSTANCE;
        CallbackToFutureAdapter.Completer future = completer;
        if (future != null) {
            future.addCancellationListener(cancelJob, executor);
        }
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(context);
        CompleterBlock block = new CompleterBlock((Function2) this.third, completer, null);
        // The coroutine runs in a scope over the given context with no added elements and uses the
        // stored start mode; the launched Job is what attachCompleter returns.
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, (CoroutineStart) this.second, block);
    }

    public MediaSourceLoadLauncher(MediaSourceEventListener.EventDispatcher dispatcher, LoadEventInfo loadInfo, MediaLoadData loadData) {
        this.first = dispatcher;
        this.second = loadInfo;
        this.third = loadData;
    }
}
