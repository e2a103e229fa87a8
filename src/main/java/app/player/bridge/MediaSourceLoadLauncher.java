package app.player.bridge;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

import actions.JobAction;
import context.ExecContext;
import coroutines.Job;
import coroutines.Scopes;
import coroutines.StartMode;
import exec.CompleterBlock;
import exec.DirectExecutor;
import functions.TwoArgFunction;
import future.FutureAdapter;
import future.ResolvableFuture;
import launching.Launcher;
import scope.Scope;
import suspend.SuspendBlock;
import util.Consumer;

/**
 * Two roles share this class, chosen by constructor: event forwarder (dispatcher, load info, data)
 * or launcher (context, start mode, block). Calling the method of the other role fails with
 * ClassCastException.
 */
public final class MediaSourceLoadLauncher implements Consumer, FutureAdapter.Resolver {
    public final Object first;
    public final Object second;
    public final Object third;

    public MediaSourceLoadLauncher(ExecContext context, StartMode startMode, TwoArgFunction block) {
        this.first = context;
        this.second = startMode;
        this.third = (SuspendBlock) block;
    }

    @Override
    public void accept(Object obj) {
        ((MediaSourceEventListener) obj).C(((MediaSourceEventListener.EventDispatcher) this.first).a, ((MediaSourceEventListener.EventDispatcher) this.first).b, (LoadInfo) this.second, (LoadData) this.third);
    }

    /**
     * A listener holding the context's job is added to the completer's future only when that
     * future exists. The block then runs in a scope built from the same context and resolves the
     * completer.
     */
    @Override
    public Object attach(FutureAdapter.Completer completer) {
        Job.Key jobKey = Job.Key.INSTANCE;
        ExecContext context = (ExecContext) this.first;
        Job job = context.get(jobKey);
        JobAction cancelJob = new JobAction(6, job);
        DirectExecutor executor = DirectExecutor.INSTANCE;
        ResolvableFuture future = completer.future;
        if (future != null) {
            future.addListener(cancelJob, executor);
        }
        Scope scope = Scopes.from(context);
        CompleterBlock block = new CompleterBlock((TwoArgFunction) (SuspendBlock) this.third, completer, null);
        return Launcher.launch(scope, null, (StartMode) this.second, block, 1);
    }

    public MediaSourceLoadLauncher(MediaSourceEventListener.EventDispatcher dispatcher, LoadInfo loadInfo, LoadData loadData) {
        this.first = dispatcher;
        this.second = loadInfo;
        this.third = loadData;
    }
}
