package app.player.bridge;

import N4.Q;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.e_2;
import androidx.media3.common.f_2;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velvino.app.NativeVideoPlayer;
import com.velvino.app.PlayerActivity;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import k0.I_2;

import p0.g_2;

/**
 * Runs one of twenty actions chosen by kind, and target is cast to the type that kind expects. A
 * mismatched pair fails with ClassCastException only when run() executes. Any kind outside 0–19
 * falls to default, which needs a Context.
 */
public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public SwitchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        androidx.appcompat.view.menu.h_2 actionItem = null;
        int fallbackId = 0;
        switch (this.kind) {
            case 0: {
                androidx.media3.exoplayer.source.l_2 period = (androidx.media3.exoplayer.source.l_2) this.target;
                // The callback fires only while d0 is false. getClass() makes a null F throw here,
                // before c is called.
                if (!period.d0) {
                    androidx.media3.exoplayer.source.p_2.a_2 callback = period.F;
                    callback.getClass();
                    callback.c(period);
                }
                return;
            }

            case 1:
                FlutterFirebasePluginRegistry.a((U3.j) this.target);
                return;

            case 2: {
                FirebaseMessaging messaging = (FirebaseMessaging) this.target;
                if (messaging.g.b()) {
                    messaging.m();
                }
                return;
            }

            case 3: {
                Q.a_2 service = (Q.a_2) this.target;
                // The intent action is logged, then b is completed with null so the caller stops
                // waiting.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + service.a.getAction() + " finishing.");
                service.b.d(null);
                return;
            }

            case 4: {
                androidx.activity.h_2.j holder = (androidx.activity.h_2.j) this.target;
                Runnable pending = holder.p;
                if (pending != null) {
                    // The field is cleared only after the runnable returns. If it throws, p stays
                    // set and runs again on the next pass.
                    pending.run();
                    holder.p = null;
                }
                return;
            }

            case 5:
                // Drains f from the head while l stays null. Both conditions are rechecked on
                // every pass, so a task that sets l stops the drain, and one that appends items
                // extends it. An item is removed only after it runs, so one that throws stays at
                // the head.
                while (true) {
                    c5.c_2 queue = (c5.c_2) this.target;
                    ArrayList pendingItems = queue.f;
                    if (pendingItems.isEmpty() || queue.l != null) {
                        return;
                    }
                    ((d5.d_2) pendingItems.get(0)).a.run();
                    pendingItems.remove(0);
                }

            case 6: {
                NativeVideoPlayer nativePlayer = (NativeVideoPlayer) this.target;
                // Nothing happens once released. The switch time is recorded before the player is
                // touched. Each step re-reads player and skips it if null. Failures are logged,
                // not rethrown.
                if (!nativePlayer.released) {
                    nativePlayer.setLastSwitchTime(SystemClock.uptimeMillis());
                    try {
                        f_2 player = nativePlayer.player;
                        if (player != null) {
                            player.stop();
                        }
                        f_2 player2 = nativePlayer.player;
                        if (player2 != null) {
                            player2.w();
                        }
                        f_2 player3 = nativePlayer.player;
                        if (player3 != null) {
                            player3.y(e_2.a(nativePlayer.fallbackUrl));
                        }
                        f_2 player4 = nativePlayer.player;
                        if (player4 != null) {
                            player4.i();
                        }
                        f_2 player6 = nativePlayer.player;
                        if (player6 != null) {
                            player6.d(true);
                        }
                    } catch (Exception e) {
                        Logs.error("❌ Error en fallback ts: ", e.getMessage(), "NativeVideoPlayer");
                    }
                }
                return;
            }

            case 7: {
                PlayerActivity activity = (PlayerActivity) this.target;
                ExoPlayer player = activity.player;
                // The check applies only if the activity still holds the same handoff player. A
                // task left over after a player swap does nothing.
                if (!activity.isFinishing() && activity.ready && activity.handoffActive
                        && player != null && player == activity.handoffPlayer) {
                    if (player.h() == 3 && player.s()) {
                        int frames = activity.frameCounter.get();
                        // Eight or more frames accepts the handoff and keeps the player. Fewer
                        // frames with playback running means a full rebuild.
                        if (frames >= 8) {
                            Log.i("PlayerActivity", "✅ Traspaso correcto (" + frames + " frames en 2500ms)");
                            activity.releasePlayerRefs();
                        } else {
                            // Sin imagen: se destruye el player entero y se recrea en frío.
                            Log.w("PlayerActivity", "🖼️ Vídeo no fluye tras el traspaso (" + frames + " frames en 2500ms) — recreando player fresco");
                            try {
                                // Listeners are detached before release. Errors are swallowed so
                                // the reset below always runs.
                                f_2.c_2 listener = activity.playerListener;
                                if (listener != null) player.N(listener);
                                p0.b_2 audioListener = activity.analyticsListener;
                                if (audioListener != null) player.E(audioListener);
                                e5.b_2 sinkMonitor = activity.sinkMonitor;
                                if (sinkMonitor != null) player.E(sinkMonitor);
                                player.release();
                            } catch (Exception e) {}
                            // All handoff state, including the retry count, is cleared before
                            // setupPlayer(false). The new player therefore starts from zero
                            // retries.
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
                        // The counter is incremented before it is compared. A stored 2 becomes 3
                        // and is retried after 2500 ms. A stored 3 becomes 4, which gives up and
                        // keeps the player.
                        activity.handoffRetries = attempts;
                        if (attempts <= 3) {
                            Log.d("PlayerActivity", "⏳ Sin reproducción al comprobar el traspaso — se reintenta (" + attempts + "/3)");
                            activity.mainHandler.postDelayed(activity.attachPlayerTask, 2500L);
                        } else {
                            // No se juzga el traspaso (no se destruye el player)
                            Log.d("PlayerActivity", "⏳ El stream sigue sin arrancar — no se juzga el traspaso");
                            activity.releasePlayerRefs();
                        }
                    }
                }
                return;
            }

            case 8: {
                f5.c_2 monitor = (f5.c_2) this.target;
                B5.d_2.b_2.a_2 listener = monitor.p;
                ConnectivityManager connectivity = monitor.o.a;
                // Capabilities are read when the task runs, not when it was posted.
                listener.a(f5.a_2.a(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork())));
                return;
            }

            case 9: {
                i0.a_2.a_3 holder = (i0.a_2.a_3) this.target;
                if (holder.this$0.d) {
                    ((androidx.media3.exoplayer.c_2.b_2) holder.a).this$0.P0(3, false);
                }
                return;
            }

            case 10:
                ((FlutterRenderer.c_2) this.target).getClass();
                return;

            case 11: {
                I_2.a_2 lock;
                I_2.a_2 holder = lock = (I_2.a_2) this.target;
                // The holder itself is the lock, and b is read and released while holding it.
                synchronized (lock) {
                    PowerManager.WakeLock wakeLock = holder.b;
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
                return;
            }

            case 12: {
                // Collapses the expanded item only if both d0 and its p are set. Otherwise nothing
                // happens.
                Toolbar.f_2 menuHolder = ((Toolbar) this.target).d0;
                if (menuHolder != null) {
                    actionItem = menuHolder.p;
                }
                if (actionItem != null) {
                    actionItem.collapseActionView();
                }
                return;
            }

            case 13: {
                androidx.media3.exoplayer.c_2 owner = (androidx.media3.exoplayer.c_2) this.target;
                owner.getClass();
                String unusedTag = k0.F_2.a_5;
                // A result of -1 from generateAudioSessionId becomes 0. For example, 17 stays 17
                // and -1 becomes 0.
                int generateAudioSessionId =
                        i0.f_2.a(owner.f).generateAudioSessionId();
                Integer sessionId = generateAudioSessionId != -1 ? generateAudioSessionId : fallbackId;
                k0.b_2 session = owner.D;
                // e is updated at once. The posted kind-10 task hands the id to b only if f is
                // still 0 when it runs.
                session.e = sessionId;
                DualTaskRunnable dual = new DualTaskRunnable(session, 10, sessionId);
                k0.j looper = session.b;
                // If the looper's thread has died, the post is skipped but e keeps the new value.
                if (looper.l().getThread().isAlive()) {
                    looper.m(dual);
                }
                return;
            }

            case 14: {
                g_2 owner = (g_2) this.target;
                p0.b_2.a_2 event = owner.l0();
                owner.q0(event, 1028, new A5.q_2(event));
                owner.t.d();
                return;
            }

            case 15: {
                DashMediaSource source = (DashMediaSource) this.target;
                source.getClass();
                try {
                    source.D(false);
                } catch (Exception e) {
                    // A failure is stored on Q wrapped in IOException instead of propagating on
                    // this thread. A later failure overwrites an earlier one.
                    source.Q = new IOException(e);
                }
                return;
            }

            case 16: {
                u0.k_2 loader = (u0.k_2) this.target;
                // Q is set before E() so that E observes it.
                loader.Q = true;
                loader.E();
                return;
            }

            case 17:
                ((D4.b_2) ((Map.Entry) this.target).getKey()).a();
                return;

            case 18:
                ((w1.a_2) this.target).k();
                return;

            case 19:
                ((w1.l_2.d_2) this.target).b();
                return;

            default:
                // Each run builds a new executor with no core threads and zero keep-alive. Its
                // single worker ends once the task finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue())
                        .execute(new H4.d_2(9, (Context) this.target));
                return;
        }
    }

    // The second argument is not used.
    public SwitchRunnable(Map.Entry entry, D4.a_2 owner) {
        // This form always produces kind 17. owner is ignored.
        this.kind = 17;
        this.target = entry;
    }
}
