/*
 * Bundles several unrelated callbacks in one class whose two fields, primary and secondary, hold
 * different types for each role, and each method casts them back to the types it expects. As an
 * OnCompleteListener it reads an output switcher flag from a task's bundle and pushes new
 * parameters into the global MediaRouter. As an ExtractorsFactory it wraps a delegate factory's TS
 * extractors, and as a Continuation it forwards a bundle through an Rpc client. As a Provider it
 * builds an SQLiteEventStore, and as a RemoteCall it sends a namespace request. Other constructors
 * reuse the fields as a byte buffer for encoding EventMessage records, or as a counter and flag
 * for tryAcquire and release; a method called on an instance built for another role fails at its
 * cast.
 */
package app.cast;

import kotlin.jvm.functions.Function0;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ts.TsExtractor;

import androidx.concurrent.futures.DirectExecutor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

import app.channels.DelegatingExtractor;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import com.google.android.gms.internal.cast.zzbn;
import com.google.android.gms.internal.cast.zzp;
import com.google.android.gms.internal.cast.zzbb;
import com.google.android.gms.internal.cast.zzpb;
import com.google.android.gms.internal.cast.zzbf;
import androidx.mediarouter.media.GlobalMediaRouter;
import androidx.mediarouter.media.MediaRoute2Provider;
import androidx.mediarouter.media.RegisteredMediaRouteProviderWatcher;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouterParams;
import com.google.android.gms.cast.internal.Logger;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreConfig;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.cast.zzbr;

import com.google.android.datatransport.runtime.time.WallTimeClock;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.cast.internal.zzah;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

import com.google.android.gms.cloudmessaging.Rpc;

import com.google.android.gms.cloudmessaging.RpcReply;
import com.google.android.datatransport.runtime.time.UptimeClock;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.Lazy;

import androidx.media3.extractor.metadata.emsg.EventMessage;

public final class CastHelper implements OnCompleteListener, ExtractorsFactory, Provider, RemoteCall, Continuation {
    /**
     * With the two-argument constructor this is the zzbf instance, a delegate ExtractorsFactory,
     * the Rpc client, the schema manager Provider or the zzbr channel, depending on the method
     * used; the other constructors put a ByteArrayOutputStream or an AtomicInteger counter here.
     */
    public final Object primary;
    /**
     * Paired with primary: the CastOptions, the object handed to each DelegatingExtractor, the
     * request Bundle, the Lazy for the event store or the namespace String; or else the
     * DataOutputStream writing into primary, or the flag that refuses new blocks.
     */
    public final Object secondary;

    public CastHelper(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onComplete(Task flagsTask) {
        zzbf castContext = (zzbf) this.primary;
        Logger logger = zzbf.zza;
        boolean fromModule;
        if (flagsTask.isSuccessful()) {
            Bundle bundle = (Bundle) flagsTask.getResult();
            boolean hasFlag = bundle != null && bundle.containsKey("com.google.android.gms.cast.FLAG_OUTPUT_SWITCHER_ENABLED");
            logger.d("The module-to-client output switcher flag %s", hasFlag ? "existed" : "not existed");
            if (hasFlag) {
                fromModule = bundle.getBoolean("com.google.android.gms.cast.FLAG_OUTPUT_SWITCHER_ENABLED");
            } else {
                fromModule = true;
            }
        } else {
            fromModule = true;
        }
        CastOptions castOptions = (CastOptions) this.secondary;
        Log.i(logger.zza, logger.zza("Set up output switcher flags: %b (from module), %b (from CastOptions)", fromModule, castOptions.zzp));
        // Session transfer needs both the module flag and the cast options flag.
        boolean sessionTransfer = fromModule && castOptions.zzp;
        // Router parameters change only when castContext.zzb and castContext.zzc are both non-null.
        if (castContext.zzb != null) {
            CastOptions settings = castContext.zzc;
            if (settings != null) {
                MediaRouterParams.Builder builder = new MediaRouterParams.Builder();
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 30 the receiver flag is false and the transfer-to-local and output
                // switcher fields keep the builder defaults; from API 30 the receiver flag takes
                // sessionTransfer.
                builder.mMediaTransferReceiverEnabled = sdkInt >= 30;
                if (sdkInt >= 30) {
                    builder.mMediaTransferReceiverEnabled = sessionTransfer;
                }
                boolean transferToLocal = settings.zzn;
                if (sdkInt >= 30) {
                    builder.mTransferToLocalEnabled = transferToLocal;
                }
                boolean inAppSwitcher = settings.zzm;
                if (sdkInt >= 30) {
                    builder.mOutputSwitcherEnabled = inAppSwitcher;
                }
                MediaRouterParams params = new MediaRouterParams(builder);
                MediaRouter.checkCallingThread();
                GlobalMediaRouter router = MediaRouter.getGlobalRouter();
                // The old params are kept only to detect a change in transfer-to-local after the
                // new ones are installed.
                MediaRouterParams oldParams = router.mRouterParams;
                router.mRouterParams = params;
                boolean transferEnabled = router.isMediaTransferEnabled();
                GlobalMediaRouter.CallbackHandler callbackHandler = router.mCallbackHandler;
                // With media transfer on, the MR2 provider is created and registered once,
                // discovery is recomputed and a package rescan is posted; with it off, an existing
                // MR2 provider is detached, dropped from the provider list, and the rescan is
                // posted as well.
                if (transferEnabled) {
                    if (router.mMr2Provider == null) {
                        GlobalMediaRouter.Mr2ProviderCallback providerCallback = router.new Mr2ProviderCallback();
                        Context applicationContext = router.mApplicationContext;
                        router.addProvider(router.mMr2Provider = new MediaRoute2Provider(applicationContext, providerCallback), true);
                        router.updateDiscoveryRequest();
                        RegisteredMediaRouteProviderWatcher watcher = router.mRegisteredProviderWatcher;
                        watcher.mHandler.post(watcher.mScanPackagesRunnable);
                    }
                    // A null old value counts as false. Example: old params null and new
                    // transferToLocal true gives false != true, so the discovery request is pushed
                    // to the provider; old true and new true push nothing.
                    if ((oldParams != null && oldParams.mTransferToLocalEnabled) != params.mTransferToLocalEnabled) {
                        MediaRouteProvider provider = router.mMr2Provider;
                        provider.mDiscoveryRequest = router.mDiscoveryRequestForMr2Provider;
                        // mPendingDiscoveryRequestChange folds repeated changes into a single queued message
                        // until it is handled.
                        if (!provider.mPendingDiscoveryRequestChange) {
                            provider.mPendingDiscoveryRequestChange = true;
                            provider.mHandler.sendEmptyMessage(2);
                        }
                    }
                } else {
                    MediaRouteProvider provider = router.mMr2Provider;
                    if (provider != null) {
                        MediaRouter.ProviderInfo route = router.findProviderInfo(provider);
                        if (route != null) {
                            MediaRouter.checkCallingThread();
                            // The provider loses its callback and discovery request before its
                            // routes are emptied and its removal is posted.
                            provider.mCallback = null;
                            provider.setDiscoveryRequest(null);
                            router.updateProviderContents(route, null);
                            callbackHandler.post(514, route);
                            router.mProviders.remove(route);
                        }
                        router.mMr2Provider = null;
                        RegisteredMediaRouteProviderWatcher watcher = router.mRegisteredProviderWatcher;
                        watcher.mHandler.post(watcher.mScanPackagesRunnable);
                    }
                }
                // Posted in every branch, so listeners learn of the new params whether or not a
                // provider was added or removed.
                callbackHandler.post(769, params);
                String message = logger.zza("media transfer = %b, session transfer = %b, transfer to local = %b, in-app output switcher = %b",
                        castContext.zzf, sessionTransfer, transferToLocal, inAppSwitcher);
                Log.i(logger.zza, message);
                // The prepare-transfer listener is installed only when transfer to local is on;
                // when it is off, whatever listener the global router already has is left in
                // place.
                if (transferToLocal) {
                    zzbn transferListener = castContext.zze;
                    // Transfer to local requires castContext.zze to be set. The check fails here
                    // otherwise.
                    Preconditions.checkNotNull(transferListener);
                    zzbb transferHandler = new zzbb(transferListener);
                    MediaRouter.checkCallingThread();
                    MediaRouter.getGlobalRouter().mOnPrepareTransferListener = transferHandler;
                    zzp.zzd(zzpb.zzK);
                }
            }
        }
    }

    @Override
    public final Extractor[] createExtractors() {
        Extractor[] extractors = ((ExtractorsFactory) this.primary).createExtractors();
        return wrapExtractors(extractors);
    }

    @Override
    public final Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        Extractor[] extractors = ((ExtractorsFactory) this.primary).createExtractors(uri, responseHeaders);
        return wrapExtractors(extractors);
    }

    @Override
    public final Object then(Task task) {
        Rpc client = (Rpc) this.primary;
        if (!task.isSuccessful()) {
            return task;
        }
        Bundle bundle = (Bundle) task.getResult();
        return bundle != null && bundle.containsKey("google.messenger")
                ? client.send((Bundle) this.secondary).continueWith(DirectExecutor.INSTANCE, RpcReply.INSTANCE)
                : task;
    }

    @Override
    public final Object get() {
        WallTimeClock clock = new WallTimeClock();
        UptimeClock uptimeClock = new UptimeClock();
        EventStoreConfig config = EventStoreConfig.DEFAULT;
        if (config == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        Object store = ((Provider) this.primary).get();
        return new SQLiteEventStore(clock, uptimeClock, config, (SchemaManager) store, (Lazy) this.secondary);
    }

    // TS extractors are wrapped so they share the monitor lock held in secondary.
    public Extractor[] wrapExtractors(Extractor[] delegates) {
        // The output keeps the input's order and length, and non-TS extractors are passed through
        // as they are; an empty input gives an empty array.
        ArrayList wrapped = new ArrayList(delegates.length);
        for (Extractor extractor : delegates) {
            if (extractor instanceof TsExtractor) {
                extractor = new DelegatingExtractor((TsExtractor) extractor, (Object) this.secondary);
            }
            wrapped.add(extractor);
        }
        return (Extractor[]) wrapped.toArray(new Extractor[0]);
    }

    @Override
    public final void accept(Object client, Object completion) {
        zzbr channel = (zzbr) this.primary;
        String namespace = (String) this.secondary;
        zzy castClient = (zzy) client;
        TaskCompletionSource source = (TaskCompletionSource) completion;
        // The pending status is recorded before the request is sent, so a quick reply finds it.
        channel.zzR();
        synchronized (channel.zzo) {
            if (channel.zzc == null) {
                channel.zzc = source;
            } else {
                // A status request is already pending.
                Status status = new Status(2001, null, null);
                // The status is built with no resolution, so this always yields a plain
                // ApiException rather than a ResolvableApiException.
                source.setException(status.getResolution() != null ? new ResolvableApiException(status) : new ApiException(status));
                return;
            }
        }
        zzah service = (zzah) castClient.getService();
        Parcel parcel = service.zza();
        parcel.writeString(namespace);
        // The namespace is the only value written into the parcel before it goes to zzd with code
        // 5.
        service.zzd(parcel, 5);
    }

    // Buffers one encoded record at a time.
    public CastHelper() {
        // 512 is only the starting capacity; the buffer grows for larger records.
        this.primary = new ByteArrayOutputStream(512);
        this.secondary = new DataOutputStream((OutputStream) this.primary);
    }

    // Holds the number of active blocks and a flag that refuses new ones.
    public CastHelper(Function0 task) {
        // The count starts at zero and the flag at false, so tryAcquire succeeds until something
        // sets the flag.
        this.primary = new AtomicInteger(0);
        this.secondary = new AtomicBoolean(false);
    }

    public final boolean tryAcquire() {
        // Holding this monitor makes the flag check and the increment a single step with respect
        // to release and other acquires. Returns false without counting when the flag is set.
        synchronized (this) {
            if (((AtomicBoolean) this.secondary).get()) {
                return false;
            }
            ((AtomicInteger) this.primary).incrementAndGet();
            return true;
        }
    }

    public final void release() {
        // Each release should match a successful tryAcquire; a release with no matching acquire
        // takes the count below zero and throws IllegalStateException.
        synchronized (this) {
            ((AtomicInteger) this.primary).decrementAndGet();
            if (((AtomicInteger) this.primary).get() < 0) {
                throw new IllegalStateException("Unbalanced call to unblock() detected.");
            }
        }
    }

    // Writes both strings null-terminated, then the two longs and the payload.
    public final byte[] encodeBytes(EventMessage rec) {
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.primary;
        // Needed because the buffer is reused across calls; without reset each result would also
        // contain earlier records.
        byteArrayOutputStream.reset();
        DataOutputStream dataOutputStream = (DataOutputStream) this.secondary;
        try {
            // writeBytes keeps only the low byte of each char. Example: a 3-char scheme, a 2-char
            // value and a 10-byte payload give 3+1+2+1+8+8+10 = 33 bytes.
            dataOutputStream.writeBytes(rec.schemeIdUri);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeBytes(rec.value);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(rec.durationMs);
            dataOutputStream.writeLong(rec.id);
            dataOutputStream.write(rec.messageData);
            dataOutputStream.flush();
            // toByteArray returns a copy, so later calls do not change arrays already handed out.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so any IOException is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
