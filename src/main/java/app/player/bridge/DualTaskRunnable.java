package app.player.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.metrics.TrackChangeEvent;
import android.util.Log;

import androidx.fragment.app.L_2;
import androidx.media3.common.f_2;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velvino.app.NativeVideoPlayerMobile;
import com.velvino.app.PlayerActivity;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import r4.e_2;

import u0.g_2;

import v4.f_2$a;

/**
 * Dispatches on kind like SwitchRunnable, but arg's type also depends on kind. Note the
 * constructor order: target comes first, then kind.
 */
public final class DualTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public DualTaskRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((androidx.media3.exoplayer.source.l_2) this.target).D((L0.G_2) arg);
                return;

            case 1: {
                U3.j result = (U3.j) arg;
                FlutterFirebasePluginRegistry.b((e_2) this.target, result);
                return;
            }

            case 2: {
                U3.j result = (U3.j) arg;
                H5.j plugin = (H5.j) this.target;
                plugin.getClass();
                // Every path answers result exactly once, with a map, with null, or with the
                // caught exception.
                try {
                    // A held message w is delivered first with x_3 attached. Both fields are then
                    // cleared so it is delivered only once.
                    N4.B_2 pending = plugin.w;
                    if (pending != null) {
                        HashMap messageMap = H5.m_2.c(pending);
                        Map<String, Object> notification = plugin.x_3;
                        if (notification != null) {
                            messageMap.put("notification", notification);
                        }
                        result.b(messageMap);
                        plugin.w = null;
                        plugin.x_3 = null;
                        return;
                    }
                    Activity activity = plugin.r;
                    if (activity == null) {
                        result.b(null);
                        return;
                    }
                    Intent intent = activity.getIntent();
                    if (intent == null || intent.getExtras() == null) {
                        result.b(null);
                        return;
                    }
                    // The id is taken from "google.message_id", falling back to "message_id".
                    String messageId = intent.getExtras().getString("google.message_id");
                    if (messageId == null) {
                        messageId = intent.getExtras().getString("message_id");
                    }
                    if (messageId != null) {
                        // o records delivered ids. An id already present yields null, so one
                        // launch intent delivers at most once.
                        HashMap<String, Boolean> handled = plugin.o;
                        if (handled.get(messageId) == null) {
                            // The in-memory map is checked first, then the stored copy. After a
                            // miss in memory, the stored entry is removed whether or not it was
                            // found.
                            N4.B_2 message = FlutterFirebaseMessagingReceiver.a.get(messageId);
                            Map notificationMap;
                            if (message == null) {
                                HashMap stored = H5.l_2.b().a(messageId);
                                if (stored != null) {
                                    message = H5.m_2.a(stored);
                                    if (stored.get("notification") != null) {
                                        notificationMap = (Map) stored.get("notification");
                                    } else {
                                        notificationMap = null;
                                    }
                                } else {
                                    notificationMap = null;
                                }
                                H5.l_2.b().f(messageId);
                            } else {
                                notificationMap = null;
                            }
                            if (message == null) {
                                result.b(null);
                                return;
                            }
                            // The id is marked only when a message was found. A miss leaves it
                            // unmarked for a later call.
                            handled.put(messageId, Boolean.TRUE);
                            HashMap messageMap = H5.m_2.c(message);
                            // The stored notification is attached only when the message's h()
                            // returns null.
                            if (message.h() == null && notificationMap != null) {
                                messageMap.put("notification", notificationMap);
                            }
                            result.b(messageMap);
                            return;
                        }
                    }
                    result.b(null);
                    return;
                } catch (Exception e) {
                    result.a(e);
                    return;
                }
            }

            case 3: {
                Map message = (Map) this.target;
                U3.j result = (U3.j) arg;
                try {
                    // Conversion and send failures both reach the caller through result.a.
                    FirebaseMessaging.d().j(H5.m_2.a(message));
                    result.b(null);
                } catch (Exception e) {
                    result.a(e);
                }
                return;
            }

            case 4:
                ((N4.l_2) this.target).a((Intent) arg);
                return;

            case 5: {
                L_2 owner = (androidx.fragment.app.d_2) this.target;
                L_2.b_2 operation = (L_2.b_2) arg;
                owner.a(operation);
                return;
            }

            case 6:
                ((c5.c_2) this.target).e((d5.b_2) arg);
                return;

            case 7: {
                String url = (String) arg;
                NativeVideoPlayerMobile nativePlayer = (NativeVideoPlayerMobile) this.target;
                // Same sequence as the forward fallback, except the URL comes from arg and
                // playback resumes only if the player was not paused.
                if (!nativePlayer.released) {
                    try {
                        androidx.media3.exoplayer.c_2 player = nativePlayer.player;
                        if (player != null) {
                            player.stop();
                        }
                        androidx.media3.common.b_2 player2 = nativePlayer.player;
                        if (player2 != null) {
                            player2.w();
                        }
                        androidx.media3.common.b_2 player3 = nativePlayer.player;
                        if (player3 != null) {
                            player3.y(androidx.media3.common.e_2.a(url));
                        }
                        androidx.media3.exoplayer.c_2 player4 = nativePlayer.player;
                        if (player4 != null) {
                            player4.i();
                        }
                        androidx.media3.exoplayer.c_2 player5 = nativePlayer.player;
                        if (player5 != null) {
                            player5.d(!nativePlayer.paused);
                        }
                    } catch (Exception e) {
                        Logs.error("❌ Error en fallback inverso: ", e.getMessage(),
                                "NativeVideoPlayerMobile");
                    }
                }
                return;
            }

            case 8: {
                PlayerActivity activity = (PlayerActivity) this.target;
                String url = (String) arg;
                PlayerActivity active = PlayerActivity.instance;
                try {
                    // currentUrl changes first, so it holds the new URL even when player is null
                    // or a call throws.
                    activity.currentUrl = url;
                    f_2 player = activity.player;
                    if (player != null) {
                        player.y(androidx.media3.common.e_2.a(url));
                    }
                    f_2 player2 = activity.player;
                    if (player2 != null) {
                        player2.i();
                    }
                    f_2 player3 = activity.player;
                    if (player3 != null) {
                        player3.d(true);
                    }
                    Log.d("PlayerActivity", "✅ Canal cambiado: " + url);
                } catch (Exception e) {
                    Logs.error("❌ Error cambiando de canal: ", e.getMessage(),
                            "PlayerActivity");
                }
                return;
            }

            case 9:
                // The static field is set before c() runs.
                i0.f_2.a = (AudioManager) ((Context) this.target).getSystemService("audio");
                ((k0.e_2) arg).c();
                return;

            case 10: {
                k0.b_2 session = (k0.b_2) this.target;
                // The id is applied only if f is still 0 when this task runs.
                if (session.f == 0) {
                    session.b(arg);
                }
                return;
            }

            case 11: {
                Iterator iterator = ((List) this.target).iterator();
                while (iterator.hasNext()) {
                    ((j2.a_2) iterator.next()).a(((l2.h_2) arg).e);
                }
                return;
            }

            case 12: {
                TrackChangeEvent event = (TrackChangeEvent) arg;
                p0.i_2 metricsListener = (p0.i_2) this.target;
                metricsListener.d.reportTrackChangeEvent(event);
                return;
            }

            case 13: {
                u0.k_2 loader = (u0.k_2) this.target;
                g_2 item = (g_2) arg;
                // Any null link in this chain throws on this thread.
                loader.q.this$0.p.r.get(item.m).d(true);
                return;
            }

            case 14: {
                u4.r_2 holder = (u4.r_2) this.target;
                G4.a_2 provided = (G4.a_2) arg;
                // b must still hold the sentinel d. A second provide throws.
                if (holder.b != u4.r_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Logs previous;
                // a is taken and cleared and b is set under the holder's lock. getClass() then
                // throws if a was already null.
                synchronized (holder) {
                    previous = holder.a;
                    holder.a = null;
                    holder.b = provided;
                }
                previous.getClass();
                return;
            }

            default: {
                Runnable task = (Runnable) this.target;
                try {
                    // Exceptions from the task go to q instead of propagating. Errors are not
                    // caught.
                    task.run();
                } catch (Exception e) {
                    ((f_2$a) arg).this$0.q(e);
                }
                return;
            }
        }
    }
}
