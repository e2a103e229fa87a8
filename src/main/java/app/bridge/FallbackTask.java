package app.bridge;

import channels.PlatformChannel;

import com.velvino.app.NativeVideoPlayerMobile;

import emojimeta.MetadataParser;

import errorlog.ErrorLogger;

import fontfetch.FetchedFont;

import gating.CountdownGate;

import installid.InstallationService;

import layoutstate.ScrollHelper;

import maps.MapBuilder;

import pairs.KeyValue;

import platformviews.ViewController;

import playback.ProgressTracker;
import playback.WifiLockKeeper;

import recreation.ActivityRestarter;
import recreation.CallbacksRemover;
import recreation.StopNotifier;

import tasksupport.CompletionSource;
import tasksupport.TaskAwait;

import textmatch.Prefixes;

import textutil.Concat;
import textutil.WarningLogger;

import tracenames.TraceLabels;

import typeface.FontFiles;
import typeface.TypefaceFactory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;

import androidx.media3.exoplayer.video.y_2;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import widgets.DropdownHelper;

/**
 * Runs one of several unrelated actions chosen by kind. The target must have the type that case
 * casts it to. Any kind above 14 treats the target as a CountdownGate.
 */
public final class FallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    public FallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Builds the emoji typeface and metadata from the fetched font and reports the outcome to the loader's callback.
    private final void loadEmojiFont() {
        // With no callback registered there is nobody to report to, so nothing is loaded. loader.h
        // is read only under loader.d in this method.
        androidx.emoji2.text.f_2.b_2 loader = (androidx.emoji2.text.f_2.b_2) target;
        synchronized (loader.d) {
            if (loader.h == null) {
                return;
            }
        }
        try {
            FetchedFont result = loader.c();
            int resultCode = result.resultCode;
            if (resultCode == 2) {
                synchronized (loader.d) {
                }
            }
            // Any nonzero result code becomes an exception. The catch below hands it to the
            // callback's a().
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            androidx.emoji2.text.g_2 repo;
            try {
                // Every Trace.beginSection is closed in a finally block, so the sections stay
                // paired and nested even when typeface creation or parsing throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = loader.a;
                FetchedFont[] fonts = new FetchedFont[]{result};
                Trace.beginSection(TraceLabels.fit("TypefaceCompat.createFromFontInfo"));
                Typeface fontsFromResultInfo;
                try {
                    fontsFromResultInfo = TypefaceFactory.impl.createFromFonts(context, fonts, 0);
                } finally {
                    Trace.endSection();
                }
                MappedByteBuffer buffer = FontFiles.mapFile(loader.a, result.uri);
                // Both the mapped font file and the typeface are required. If either is null, the
                // load fails.
                if (buffer == null || fontsFromResultInfo == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new androidx.emoji2.text.g_2(fontsFromResultInfo, MetadataParser.parse(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // The callback is read again under the lock, so one cleared while the font was being
            // built is not called. b() runs in both the success path and the failure path.
            synchronized (loader.d) {
                androidx.emoji2.text.c_2.g_2 callback = loader.h;
                if (callback != null) {
                    callback.b(repo);
                }
            }
            loader.b();
        } catch (Throwable th) {
            synchronized (loader.d) {
                androidx.emoji2.text.c_2.g_2 callback = loader.h;
                if (callback != null) {
                    callback.a(th);
                }
            }
            loader.b();
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                androidx.media3.exoplayer.rtsp.f_2.c((androidx.media3.exoplayer.rtsp.f_2) target);
                return;
            case 1:
                ((InstallationService) target).refresh();
                return;
            case 2: {
                CompletionSource tcs = (CompletionSource) target;
                // Waits for the task to finish. Its value is discarded: the source gets null on
                // success or the thrown exception on failure.
                try {
                    TaskAwait.await(FirebaseMessaging.d().b());
                    tcs.setResult(null);
                } catch (java.lang.Exception e) {
                    tcs.setError(e);
                }
                return;
            }
            case 3:
                loadEmojiFont();
                return;
            case 4:
                ((androidx.media3.exoplayer.video.e_2.a_2) target).this$0.h.d();
                return;
            case 5:
                ((y_2.a_2) target).c();
                return;
            case 6: {
                NativeVideoPlayerMobile player = (NativeVideoPlayerMobile) target;

                // A retry that arrives after the player is gone only clears retryPending.
                if (player.exoPlayer == null || player.isReleased || player.isDetached) {
                    player.retryPending = false;
                    return;
                }

                String retryUrl = player.sourceUrl;

                if (NativeVideoPlayerMobile.isProxied(retryUrl)) {
                    String relayUrl = null;

                    // From the second attempt on, every even attempt goes through the relay.
                    if (player.retryCount >= 2 && (player.retryCount % 2 == 0)
                            && NativeVideoPlayerMobile.isProxied(retryUrl)) {

                        // The original address comes from the url query parameter. A parse failure
                        // leaves it null, and this attempt keeps the proxied URL.
                        String origUrl = null;
                        try {
                            Uri u =
                                    Uri.parse(retryUrl);
                            origUrl = u.getQueryParameter("url");
                        } catch (Exception ignored) {
                        }

                        // Only addresses starting with "http", in any letter case, are sent
                        // through the relay. The original is URL-encoded into the relay's query.
                        if (origUrl != null
                                && !origUrl.isEmpty()
                                && Prefixes.startsWith(origUrl, "http", true)) {
                            relayUrl = Concat.join(
                                    "https://relay.example/?url=",
                                    Uri.encode(
                                            origUrl
                                    ));
                        }
                    }

                    boolean relayed = (relayUrl != null);

                    retryUrl = relayed ? relayUrl : retryUrl;

                    if (relayed) {
                        Log.w(
                                "NativeVideoPlayerMobile",
                                Concat.builder(player.retryCount + 1,
                                        "🛟 Privacidad: el proxy local no arranca el canal — intento ",
                                        " por el relevo (viewId=")
                                        .append(player.viewId)
                                        .append(")")
                                        .toString()
                        );
                    }

                    // activeUrl is set only for proxied sources, to the relay URL or to the
                    // unchanged proxied URL.
                    player.activeUrl = retryUrl;

                    // The attempt is reported 1-based, so retryCount 2 is sent as attempt 3 with
                    // relay true. A failure to send the event is only logged, and the retry goes
                    // ahead.
                    try {
                        PlatformChannel privEvt = player.eventChannel;
                        if (privEvt != null) {
                            KeyValue[] ev = new KeyValue[]{
                                    new KeyValue<>("attempt", Integer.valueOf(player.retryCount + 1)),
                                    new KeyValue<>("relay", Boolean.valueOf(relayed))
                            };
                            privEvt.invoke("onPrivacyAttempt", MapBuilder.of(ev), null);
                        }
                    } catch (Exception e) {
                        WarningLogger.log(
                                "⚠️ No se pudo emitir onPrivacyAttempt: ",
                                e.getMessage(),
                                "NativeVideoPlayerMobile"
                        );
                    }
                }

                // The restart still runs after a failed event send. An exception here is logged
                // and not rethrown.
                try {
                    androidx.media3.exoplayer.c_2 exo = player.exoPlayer;
                    if (exo != null) {
                        exo.stop();
                    }

                    androidx.media3.common.b_2 basePlayer = player.exoPlayer;
                    if (basePlayer != null) {
                        basePlayer.w();
                    }

                    player.restartPlayer();

                } catch (Exception e) {
                    ErrorLogger.log("❌ Retry failed: ", e.getMessage(),
                            "NativeVideoPlayerMobile");
                }

                // retryPending is cleared whether or not the restart threw.
                player.retryPending = false;
                return;
            }
            case 7:
                ((AtomicBoolean) target).set(true);
                return;
            case 8: {
                ProgressTracker.UpdateTask updateProgressAction = (ProgressTracker.UpdateTask) target;
                ProgressTracker.Listener listener = updateProgressAction.listenerRef.get();
                if (listener != null) {
                    listener.onUpdate(updateProgressAction.outer.snapshot());
                    return;
                }
                return;
            }
            case 9:
                WifiLockKeeper.Handle handle = (WifiLockKeeper.Handle) target;
                // The lock is released while holding the handle's monitor.
                synchronized (handle) {
                    WifiManager.WifiLock wifiLock = handle.wifiLock;
                    if (wifiLock != null) {
                        wifiLock.release();
                    }
                }
                return;
            case 10:
                ((DropdownHelper) target).setShowing(false);
                return;
            case 11: {
                androidx.media3.exoplayer.audio.f_2 sink = (androidx.media3.exoplayer.audio.f_2) target;
                // Nothing happens until a0 reaches 300000. Then h() runs and a0 is reset to 0, so
                // the next call needs another 300000.
                if (sink.a0 >= 300000L) {
                    sink.n.h();
                    sink.a0 = 0L;
                }
                return;
            }
            case 12:
                ((ViewController.PendingAction) target).perform();
                return;
            case 13:
                ((ScrollHelper.Anchor) target).position = -1;
                return;
            case 14:
                Activity activity = (Activity) target;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    int i8 = Build.VERSION.SDK_INT;
                    // API 28 and later recreate directly.
                    if (i8 >= 28) {
                        activity.recreate();
                        return;
                    }
                    // API 26 and 27 relaunch through the activity thread's relaunch method.
                    boolean isApi26or27 = false;
                    if (i8 == 26 || i8 == 27) {
                        isApi26or27 = true;
                    }
                    Method method = ActivityRestarter.relaunchMethod;
                    boolean success = false;
                    // The reflective path needs the relaunch method on API 26 and 27, and a stop
                    // method on every level. A missing piece, a null token or thread, or any
                    // thrown error falls back to plain recreate().
                    if ((!isApi26or27 || method != null)
                            && (ActivityRestarter.stopMethod != null || ActivityRestarter.performStopMethod != null)) {
                        try {
                            Object token = ActivityRestarter.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = ActivityRestarter.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    ActivityRestarter.LifecycleWatcher watcher =
                                            new ActivityRestarter.LifecycleWatcher(activity);
                                    // The watcher is registered before the StopNotifier is posted.
                                    // The CallbacksRemover is posted in finally, so the watcher is
                                    // unregistered even when the relaunch throws.
                                    application.registerActivityLifecycleCallbacks(watcher);
                                    Handler handler = ActivityRestarter.mainHandler;
                                    handler.post(new StopNotifier(watcher, token));
                                    try {
                                        if (isApi26or27) {
                                            method.invoke(activityThread, token, null, null, 0, Boolean.FALSE,
                                                    null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new CallbacksRemover(application, watcher));
                                    }
                                    success = true;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    if (!success) {
                        activity.recreate();
                    }
                }
                return;
            default:
                CountdownGate gate = (CountdownGate) target;
                synchronized (gate.lock) {
                    // Each run counts down once, unless the gate is closed. Reaching exactly zero
                    // releases the gate. Dropping below zero records an IllegalStateException
                    // instead. For example, with remaining 1 this run releases the gate; a later
                    // run on a gate that is not closed drops it to -1 and sets failure.
                    if (!gate.closed) {
                        long j = gate.remaining - 1L;
                        gate.remaining = j;
                        if (j <= 0L) {
                            if (j < 0L) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                // The monitor on gate.lock is already held, so this synchronized
                                // block re-enters it and cannot block.
                                synchronized (gate.lock) {
                                    gate.failure = illegalStateException;
                                }
                            } else {
                                gate.release();
                            }
                        }
                    }
                }
                return;
        }
    }
}
