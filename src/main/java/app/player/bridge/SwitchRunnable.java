/*
 * Bundles several unrelated deferred actions into one Runnable keyed by an integer kind. They
 * cover Firebase core reinitialization and messaging sync, ending a slow messaging service bind
 * request, and draining an sqflite non-transaction queue. Others switch a native player to its
 * fallback URL, judge a player handoff, push network capabilities to a Flutter event sink,
 * collapse a toolbar action view, or hand an event to a handler. Every other kind writes a profile
 * on a background thread. The two constructors differ only in whether an Event is supplied, and
 * the Map.Entry form fixes kind 17. Kind 7 can repost the activity's handoffCheckTask, so one
 * handoff may be checked several times.
 */
package app.player.bridge;

import com.google.firebase.messaging.WithinAppServiceConnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.profileinstaller.ProfileInstaller;

import app.channels.AudioSinkMonitor;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tekartik.sqflite.Database;
import com.tekartik.sqflite.operation.QueuedOperation;
import com.velvino.app.NativeVideoPlayer;
import com.velvino.app.PlayerActivity;

import dev.fluttercommunity.plus.connectivity.Connectivity;
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of several actions chosen by kind, and target is cast to the type that kind expects. A
 * mismatched pair fails with ClassCastException only when run() executes. Any kind without a case
 * falls to default, which needs a Context.
 */
public final class SwitchRunnable implements Runnable {
    /**
     * Kinds without a case, including 4, 9, 10 and 11, take the default branch.
     */
    public final int kind;
    /**
     * For the default branch this must be a Context. For kind 17 it must be a Map.Entry whose key
     * is an EventHandler.
     */
    public final Object target;
    /** The event that kind 17 hands to its handler. */
    public final Event event;

    /**
     * Leaves event null, so kind 17 built through this constructor would hand null to its handler.
     */
    public SwitchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.event = null;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // The target is the completion source itself; completing it is left to the
                // registry call.
                FlutterFirebasePluginRegistry.didReinitializeFirebaseCore((TaskCompletionSource) this.target);
                return;

            case 2: {
                FirebaseMessaging messaging = (FirebaseMessaging) this.target;
                // Sync starts only when messaging auto-init is enabled; otherwise this kind does
                // nothing.
                if (messaging.autoInit.isEnabled()) {
                    messaging.startSyncIfNecessary();
                }
                return;
            }

            case 3: {
                WithinAppServiceConnection.BindRequest bindRequest = (WithinAppServiceConnection.BindRequest) this.target;
                // The intent action is logged, then taskCompletionSource is completed with null so
                // the caller stops waiting.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + bindRequest.intent.getAction() + " finishing.");
                // trySetResult does nothing if the task is already complete, so a bind request
                // that finished just before this runs keeps its real outcome.
                bindRequest.taskCompletionSource.trySetResult(null);
                return;
            }

            case 5:
                // Drains noTransactionOperationQueue from the head while currentTransactionId stays
                // null. Both conditions are rechecked on every pass, so a task that sets
                // currentTransactionId stops the drain, and one that appends items extends it. An item is removed only after it runs, so one that throws stays at
                // the head.
                while (true) {
                    Database database = (Database) this.target;
                    List pendingItems = database.noTransactionOperationQueue;
                    if (pendingItems.isEmpty() || database.currentTransactionId != null) {
                        return;
                    }
                    ((QueuedOperation) pendingItems.get(0)).runnable.run();
                    pendingItems.remove(0);
                }

            case 6: {
                NativeVideoPlayer nativePlayer = (NativeVideoPlayer) this.target;
                if (!nativePlayer.isReleased) {
                    // The switch time is stamped on the uptime clock before any player call, so it
                    // is recorded even if the switch throws or mediaPlayer is null.
                    nativePlayer.lastSwitchTime = SystemClock.uptimeMillis();
                    try {
                        // mediaPlayer is re-read before each step, so a null at any point skips
                        // only that step. Playback always resumes here, whereas DualTaskRunnable
                        // kind 7 honours pausedByUser.
                        Player player = nativePlayer.mediaPlayer;
                        if (player != null) {
                            player.stop();
                        }
                        Player clearingPlayer = nativePlayer.mediaPlayer;
                        if (clearingPlayer != null) {
                            clearingPlayer.clearMediaItems();
                        }
                        Player loadingPlayer = nativePlayer.mediaPlayer;
                        if (loadingPlayer != null) {
                            loadingPlayer.setMediaItem(MediaItem.fromUri(nativePlayer.fallbackUrl));
                        }
                        Player preparingPlayer = nativePlayer.mediaPlayer;
                        if (preparingPlayer != null) {
                            preparingPlayer.prepare();
                        }
                        Player startingPlayer = nativePlayer.mediaPlayer;
                        if (startingPlayer != null) {
                            startingPlayer.setPlayWhenReady(true);
                        }
                    } catch (Exception e) {
                        // Errors are only logged, and the player stays in whatever state the
                        // failing step left it.
                        Logs.error("❌ Error en fallback ts: ", e.getMessage(), "NativeVideoPlayer");
                    }
                }
                return;
            }

            case 7: {
                PlayerActivity activity = (PlayerActivity) this.target;
                ExoPlayer player = activity.player;
                // The check does nothing when the activity is finishing, not ready, no longer in a
                // handoff, or has moved to a player other than handoffPlayer, so a stale posted
                // check has no effect.
                if (!activity.isFinishing() && activity.ready && activity.handoffActive
                        && player != null && player == activity.handoffPlayer) {
                    // State 3 is Player.STATE_READY, so the handoff is judged only while ready and
                    // set to play. With 8 or more rendered frames it ends normally; with fewer,
                    // for example 5, the player is torn down and rebuilt.
                    if (player.getPlaybackState() == 3 && player.getPlayWhenReady()) {
                        int frames = activity.renderedFrames.get();
                        if (frames >= 8) {
                            Log.i("PlayerActivity", "✅ Traspaso correcto (" + frames + " frames en 2500ms)");
                            activity.endHandoff();
                        } else {
                            // Sin imagen: se destruye el player entero y se recrea en frío.
                            Log.w("PlayerActivity", "🖼️ Vídeo no fluye tras el traspaso (" + frames + " frames en 2500ms) — recreando player fresco");
                            try {
                                // Listeners are removed before release. Any exception during
                                // teardown is ignored, since the reference is dropped below
                                // regardless.
                                Player.Listener listener = activity.playerListener;
                                if (listener != null) player.removeListener(listener);
                                AnalyticsListener analyticsListener = activity.analyticsListener;
                                if (analyticsListener != null) player.removeAnalyticsListener(analyticsListener);
                                AudioSinkMonitor sinkMonitor = activity.sinkMonitor;
                                if (sinkMonitor != null) player.removeAnalyticsListener(sinkMonitor);
                                player.release();
                            } catch (Exception e) {}
                            // Handoff state is reset and the shared handoff cleared before
                            // setupPlayer(false) builds a new player, so a later check sees
                            // handoffActive false and does nothing.
                            activity.player = null;
                            activity.handoffActive = false;
                            activity.handoffPlayer = null;
                            activity.handoffRetries = 0;
                            com.velvino.app.PlayerHandoff.clear();
                            activity.resetSession();
                            activity.setupPlayer(false);
                        }
                    } else {
                        // Sin reproducción: se reintenta la comprobación hasta 3 veces
                        int attempts = activity.handoffRetries + 1;
                        activity.handoffRetries = attempts;
                        if (attempts <= 3) {
                            Log.d("PlayerActivity", "⏳ Sin reproducción al comprobar el traspaso — se reintenta (" + attempts + "/3)");
                            activity.mainHandler.postDelayed(activity.handoffCheckTask, 2500L);
                        } else {
                            // No se juzga el traspaso (no se destruye el player)
                            Log.d("PlayerActivity", "⏳ El stream sigue sin arrancar — no se juzga el traspaso");
                            activity.endHandoff();
                        }
                    }
                }
                return;
            }

            case 8: {
                ConnectivityBroadcastReceiver monitor = (ConnectivityBroadcastReceiver) this.target;
                EventChannel.EventSink eventSink = monitor.events;
                ConnectivityManager connectivity = monitor.connectivity.connectivityManager;
                // The active network's capabilities are sent as a list to the Flutter sink. events
                // is dereferenced without a check, so it must already be set.
                eventSink.success(Connectivity.getCapabilitiesList(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork())));
                return;
            }

            case 12:
                // Collapses the expanded action view, if any. Otherwise nothing happens.
                ((Toolbar) this.target).collapseActionView();
                return;

            case 17:
                ((EventHandler) ((Map.Entry) this.target).getKey()).handle(this.event);
                return;

            default:
                // A new executor with core size 0, at most one thread and zero keep-alive runs the
                // write off the calling thread. Its worker ends once the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue())
                        .execute(() -> ProfileInstaller.writeProfile((Context) this.target));
                return;
        }
    }

    /**
     * Stores the entry whole rather than its key, so the cast to EventHandler happens only when
     * run() executes.
     */
    public SwitchRunnable(Map.Entry entry, Event event) {
        // This form always produces kind 17: the entry's key handles the event.
        this.kind = 17;
        this.target = entry;
        this.event = event;
    }
}
