package app.cast;

import app.tasks.BlockingTask;

import extractor.ExtractorFactory;
import extractor.MediaExtractor;

import async.CompletionListener;
import async.ContinuationStep;
import async.Deferred;
import async.DeferredSource;
import async.Runners;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.cast.A_2;
import com.google.android.gms.internal.cast.Z0_2;
import com.google.android.gms.internal.cast.v_2;
import com.google.android.gms.internal.cast.w0_2;
import com.google.android.gms.internal.cast.x_2;

import app.channels.DelegatingExtractor;

import parsing.ParserFactory;

import scheduling.Scheduler;
import scheduling.SchedulerConfig;
import scheduling.SchedulerConfigModule;
import scheduling.SchedulerStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import castsession.CastChannel;

import time.TimeSource;

import container.ContainerExtractor;

import routing.GlobalRouter;
import routing.PlatformRouteProvider;
import routing.ProviderWatcher;
import routing.RouteProvider;
import routing.Router;
import routing.RouterParams;

import remote.RemoteAction;

import castapi.CastClient;
import castapi.CastLogger;
import castapi.CastService;

import options.CastSettings;

import errors.ApiError;
import errors.ResolvableError;

import messaging.MessageClient;

import handlers.DefaultHandler;

import providers.InstanceProvider;

import lazy.LazyValue;

import metadata.EventRecord;

import checks.Checks;

import factories.ValueFactory;

/**
 * primary and secondary are untyped, and their meaning depends on the constructor used. Each
 * method casts them to its own types, so an instance must be called only through the method
 * matching how it was built.
 */
public final class CastHelper implements CompletionListener, ExtractorFactory, ValueFactory, RemoteAction, ContinuationStep {
    public final Object primary;
    public final Object secondary;

    public CastHelper(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onComplete(Deferred castState) {
        x_2 castContext = (x_2) this.primary;
        CastLogger logger = x_2.n;
        boolean fromModule;
        if (castState.isSuccessful()) {
            Bundle bundle = (Bundle) castState.getResult();
            // A failed task, a null bundle or a missing key all make the module flag default to
            // true.
            boolean hasFlag = bundle != null && bundle.containsKey("com.google.android.gms.cast.FLAG_OUTPUT_SWITCHER_ENABLED");
            logger.debug("The module-to-client output switcher flag %s", hasFlag ? "existed" : "not existed");
            if (hasFlag) {
                fromModule = bundle.getBoolean("com.google.android.gms.cast.FLAG_OUTPUT_SWITCHER_ENABLED");
            } else {
                fromModule = true;
            }
        } else {
            fromModule = true;
        }
        CastSettings castOptions = (CastSettings) this.secondary;
        Log.i(logger.tag, logger.format("Set up output switcher flags: %b (from module), %b (from CastOptions)", fromModule, castOptions.outputSwitcherEnabled));
        // Session transfer needs both the module flag and the cast options flag.
        boolean sessionTransfer = fromModule && castOptions.outputSwitcherEnabled;
        // Router parameters change only when castContext.i and castContext.j are both non-null.
        if (castContext.i != null) {
            CastSettings settings = castContext.j;
            if (settings != null) {
                RouterParams.Builder builder = new RouterParams.Builder();
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 30 all three flags keep their builder defaults, and session transfer
                // stays false. From API 30 they take the computed values.
                builder.sessionTransferEnabled = sdkInt >= 30;
                if (sdkInt >= 30) {
                    builder.sessionTransferEnabled = sessionTransfer;
                }
                boolean transferToLocal = settings.transferToLocalEnabled;
                if (sdkInt >= 30) {
                    builder.transferToLocalEnabled = transferToLocal;
                }
                boolean inAppSwitcher = settings.inAppOutputSwitcherEnabled;
                if (sdkInt >= 30) {
                    builder.outputSwitcherEnabled = inAppSwitcher;
                }
                RouterParams params = new RouterParams(builder);
                // Router state is changed only on the main thread.
                Router.checkMainThread();
                GlobalRouter router = Router.getGlobalRouter();
                RouterParams oldParams = router.params;
                router.params = params;
                boolean transferEnabled = router.isTransferEnabled();
                GlobalRouter.CallbackHandler callbackHandler = router.callbackHandler;
                // When transfer is enabled, one platform route provider is added and a rescan is
                // posted. Later calls reuse that provider.
                if (transferEnabled) {
                    if (router.transferProvider == null) {
                        GlobalRouter.ProviderCallback providerCallback = router.new ProviderCallback();
                        Context applicationContext = router.context;
                        router.addProvider(router.transferProvider = new PlatformRouteProvider(applicationContext, providerCallback), true);
                        router.updateDiscoveryRequest();
                        ProviderWatcher watcher = router.providerWatcher;
                        watcher.handler.post(watcher.scanRunnable);
                    }
                    // Null old parameters count as transfer-to-local being off. The provider is
                    // told about the discovery request only when that flag actually changes.
                    if ((oldParams != null && oldParams.transferToLocalEnabled) != params.transferToLocalEnabled) {
                        RouteProvider provider = router.transferProvider;
                        provider.discoveryRequest = router.discoveryRequest;
                        // pendingRequestChange folds repeated changes into a single queued message
                        // until it is handled.
                        if (!provider.pendingRequestChange) {
                            provider.pendingRequestChange = true;
                            provider.handler.sendEmptyMessage(2);
                        }
                    }
                } else {
                    // When transfer is disabled, the provider's route is removed and announced
                    // before the provider is dropped and a rescan is posted.
                    RouteProvider provider = router.transferProvider;
                    if (provider != null) {
                        Router.Route route = router.findRouteFor(provider);
                        if (route != null) {
                            Router.checkMainThread();
                            provider.callback = null;
                            provider.setDescriptor(null);
                            router.updateRoute(route, null);
                            callbackHandler.post(514, route);
                            router.routes.remove(route);
                        }
                        router.transferProvider = null;
                        ProviderWatcher watcher = router.providerWatcher;
                        watcher.handler.post(watcher.scanRunnable);
                    }
                }
                // The new parameters are posted whether transfer was enabled or not.
                callbackHandler.post(769, params);
                String message = logger.format("media transfer = %b, session transfer = %b, transfer to local = %b, in-app output switcher = %b",
                        castContext.m, sessionTransfer, transferToLocal, inAppSwitcher);
                Log.i(logger.tag, message);
                if (transferToLocal) {
                    A_2 transferListener = castContext.l;
                    // Transfer to local requires castContext.l to be set. The check fails here
                    // otherwise.
                    Checks.notNull(transferListener);
                    v_2 transferHandler = new v_2(transferListener);
                    Router.checkMainThread();
                    Router.getGlobalRouter().transferHandler = transferHandler;
                    Z0_2.a(w0_2.CAST_TRANSFER_TO_LOCAL_ENABLED);
                }
            }
        }
    }

    @Override
    public final MediaExtractor[] createExtractors() {
        MediaExtractor[] extractors = ((ExtractorFactory) this.primary).createExtractors();
        return wrapExtractors(extractors);
    }

    @Override
    public final MediaExtractor[] createExtractorsForUri(Uri uri, Map responseHeaders) {
        MediaExtractor[] extractors = ((ExtractorFactory) this.primary).createExtractorsForUri(uri, responseHeaders);
        return wrapExtractors(extractors);
    }

    @Override
    public final Object then(Deferred task) {
        MessageClient client = (MessageClient) this.primary;
        // A failed task passes through unchanged. The send happens only when the result bundle has
        // the "google.messenger" key.
        if (!task.isSuccessful()) {
            return task;
        }
        Bundle bundle = (Bundle) task.getResult();
        return bundle != null && bundle.containsKey("google.messenger")
                ? client.send((Bundle) this.secondary).continueWith(Runners.DIRECT, DefaultHandler.INSTANCE)
                : task;
    }

    @Override
    public final Object get() {
        TimeSource clock = new TimeSource();
        DefaultHandler handler = new DefaultHandler();
        SchedulerConfig config = SchedulerConfigModule.config;
        // A null config fails before the store is fetched.
        if (config == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        Object store = ((InstanceProvider) this.primary).get();
        return new Scheduler(clock, handler, config, (SchedulerStore) store, (LazyValue) this.secondary);
    }

    // Container extractors are wrapped so they share the parser factory held in secondary.
    public MediaExtractor[] wrapExtractors(MediaExtractor[] delegates) {
        ArrayList arrayList = new ArrayList(delegates.length);
        for (MediaExtractor extractor : delegates) {
            if (extractor instanceof ContainerExtractor) {
                extractor = new DelegatingExtractor((ContainerExtractor) extractor, (ParserFactory) this.secondary);
            }
            arrayList.add(extractor);
        }
        // The output keeps the order of the delegate extractors.
        return (MediaExtractor[]) arrayList.toArray(new MediaExtractor[0]);
    }

    @Override
    public final void accept(Object client, Object completion) {
        CastChannel channel = (CastChannel) this.primary;
        String namespace = (String) this.secondary;
        CastClient castClient = (CastClient) client;
        DeferredSource source = (DeferredSource) completion;
        // The request is sent before the pending status is recorded.
        channel.checkConnected();
        CastService service = (CastService) castClient.getService();
        Parcel parcel = service.obtainParcel();
        parcel.writeString(namespace);
        service.transact(parcel, 5);
        synchronized (channel.lock) {
            // Only one status request may be pending. A second caller fails at once while the
            // first stays registered.
            if (channel.pendingStatus == null) {
                channel.pendingStatus = source;
                return;
            }
            // A status request is already pending.
            Status status = new Status(2001, null, null, null);
            source.fail(status.q != null ? new ResolvableError(status) : new ApiError(status));
        }
    }

    // Buffers one encoded record at a time.
    public CastHelper() {
        // The data stream writes into primary, so toByteArray sees every write. The buffer starts
        // at 512 bytes and grows as needed.
        this.primary = new ByteArrayOutputStream(512);
        this.secondary = new DataOutputStream((OutputStream) this.primary);
    }

    // Holds the number of active blocks and a flag that refuses new ones.
    public CastHelper(BlockingTask task) {
        this.primary = new AtomicInteger(0);
        this.secondary = new AtomicBoolean(false);
    }

    /**
     * The check and the increment run under one lock, so they form a single step with respect to
     * release.
     */
    public final boolean tryAcquire() {
        synchronized (this) {
            if (((AtomicBoolean) this.secondary).get()) {
                return false;
            }
            ((AtomicInteger) this.primary).incrementAndGet();
            return true;
        }
    }

    public final void release() {
        synchronized (this) {
            ((AtomicInteger) this.primary).decrementAndGet();
            // The exception comes after the decrement, so after an unbalanced call the count stays
            // negative.
            if (((AtomicInteger) this.primary).get() < 0) {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }

    // Writes both strings null-terminated, then the two longs and the payload.
    public final byte[] encodeBytes(EventRecord rec) {
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.primary;
        // Without the reset, bytes from the previous record would prefix this one.
        byteArrayOutputStream.reset();
        DataOutputStream dataOutputStream = (DataOutputStream) this.secondary;
        try {
            // writeBytes keeps only the low byte of each char. "ab" is written as 0x61 0x62,
            // followed by the 0 terminator.
            dataOutputStream.writeBytes(rec.scheme);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeBytes(rec.value);
            dataOutputStream.writeByte(0);
            // Each long is 8 bytes, big-endian. Scheme "a", value "b" and a 3-byte payload give 2
            // + 2 + 16 + 3 = 23 bytes.
            dataOutputStream.writeLong(rec.duration);
            dataOutputStream.writeLong(rec.id);
            dataOutputStream.write(rec.payload);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // An in-memory stream does not throw here, so any IOException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
