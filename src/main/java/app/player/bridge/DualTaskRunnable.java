/*
 * Defers one of several unrelated actions behind a single Runnable, chosen by the integer kind.
 * The actions are: handing a FirebaseApp and completion source to the plugin registry, resolving
 * the initial messaging message, sending an upstream message, applying a fragment container
 * change, running an sqflite query, reloading a stream URL in a native player or a player
 * activity, and notifying constraint listeners. The constructor stores target and arg untyped, and
 * run() casts them to whatever the selected case expects, so a wrong pairing shows up only as a
 * ClassCastException when the runnable executes. Kinds with no case, such as 4, 9 or 10, return
 * without doing anything. Kinds 2 and 3 report failures through their TaskCompletionSource instead
 * of throwing.
 */
package app.player.bridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.SpecialEffectsController;
import androidx.media3.common.Player;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.tekartik.sqflite.Database;
import com.tekartik.sqflite.operation.Operation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.velvino.app.NativeVideoPlayerMobile;
import com.velvino.app.PlayerActivity;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingStore;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DualTaskRunnable implements Runnable {
    /**
     * Selects the case in run(). It is fixed at construction, so one instance performs the same
     * action every time it runs.
     */
    public final int kind;
    /**
     * The object acted on, whose required type depends on kind: a FirebaseApp, messaging plugin,
     * message map, fragment controller, sqflite Database, native player, player activity or
     * listener list.
     */
    public final Object target;
    /**
     * Secondary input: a TaskCompletionSource for kinds 1 to 3, a fragment operation for 5, a
     * query Operation for 6, a URL string for 7 and 8, and a ConstraintTracker for 11.
     */
    public final Object arg;

    /**
     * Parameters come in the order target, kind, arg, unlike the field order, so swapping target
     * and arg compiles but fails at the cast in run().
     */
    public DualTaskRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                TaskCompletionSource result = (TaskCompletionSource) arg;
                // Completing result is left entirely to collectPluginConstants; this case never
                // sets it itself.
                FlutterFirebasePluginRegistry.collectPluginConstants((FirebaseApp) this.target, result);
                return;
            }

            case 2: {
                TaskCompletionSource result = (TaskCompletionSource) arg;
                FlutterFirebaseMessagingPlugin plugin = (FlutterFirebaseMessagingPlugin) this.target;
                plugin.getClass();
                try {
                    // A held message initialMessage is delivered first with initialMessageNotification attached. Both fields are then
                    // cleared so it is delivered only once.
                    RemoteMessage pending = plugin.initialMessage;
                    if (pending != null) {
                        HashMap messageMap = FlutterFirebaseMessagingUtils.remoteMessageToMap(pending);
                        Map<String, Object> notification = plugin.initialMessageNotification;
                        if (notification != null) {
                            messageMap.put("notification", notification);
                        }
                        result.setResult(messageMap);
                        plugin.initialMessage = null;
                        plugin.initialMessageNotification = null;
                        return;
                    }
                    // With no held message, the launch intent of mainActivity is examined; a
                    // missing activity, intent or extras gives a null result rather than an error.
                    Activity activity = plugin.mainActivity;
                    if (activity == null) {
                        result.setResult(null);
                        return;
                    }
                    Intent intent = activity.getIntent();
                    if (intent == null || intent.getExtras() == null) {
                        result.setResult(null);
                        return;
                    }
                    // The id is read from google.message_id first and message_id second. If both
                    // are absent the id branch is skipped and the result falls through to null.
                    String messageId = intent.getExtras().getString("google.message_id");
                    if (messageId == null) {
                        messageId = intent.getExtras().getString("message_id");
                    }
                    if (messageId != null) {
                        // consumedInitialMessages records delivered ids. An id already present yields null, so one
                        // launch intent delivers at most once.
                        HashMap<String, Boolean> handled = plugin.consumedInitialMessages;
                        if (handled.get(messageId) == null) {
                            // Lookup order is the receiver's in-memory notifications map, then the
                            // persisted store. Only the store path can supply a separate
                            // notification map; the in-memory path leaves notificationMap null.
                            RemoteMessage message = FlutterFirebaseMessagingReceiver.notifications.get(messageId);
                            Map notificationMap;
                            if (message == null) {
                                HashMap stored = FlutterFirebaseMessagingStore.getInstance().getFirebaseMessageMap(messageId);
                                if (stored != null) {
                                    message = FlutterFirebaseMessagingUtils.getRemoteMessageForArguments(stored);
                                    if (stored.get("notification") != null) {
                                        notificationMap = (Map) stored.get("notification");
                                    } else {
                                        notificationMap = null;
                                    }
                                } else {
                                    notificationMap = null;
                                }
                                // The stored entry is removed whenever the in-memory lookup
                                // missed, even if the store held nothing, so a persisted message
                                // is handed out from storage at most once.
                                FlutterFirebaseMessagingStore.getInstance().removeFirebaseMessage(messageId);
                            } else {
                                notificationMap = null;
                            }
                            // An id found in neither place yields null without being marked
                            // handled, so a later call with the same intent repeats the lookup.
                            if (message == null) {
                                result.setResult(null);
                                return;
                            }
                            handled.put(messageId, Boolean.TRUE);
                            HashMap messageMap = FlutterFirebaseMessagingUtils.remoteMessageToMap(message);
                            // The stored notification is attached only when the message's getNotification()
                            // returns null.
                            if (message.getNotification() == null && notificationMap != null) {
                                messageMap.put("notification", notificationMap);
                            }
                            result.setResult(messageMap);
                            return;
                        }
                    }
                    result.setResult(null);
                    return;
                } catch (Exception e) {
                    // Any exception in the lookup chain, including a failed cast of the stored
                    // notification, is delivered through setException instead of escaping run().
                    result.setException(e);
                    return;
                }
            }

            case 3: {
                Map message = (Map) this.target;
                TaskCompletionSource result = (TaskCompletionSource) arg;
                try {
                    // Conversion and send failures both reach the caller through result.setException.
                    FirebaseMessaging.getInstance().send(FlutterFirebaseMessagingUtils.getRemoteMessageForArguments(message));
                    // The result carries no value; success only means send() returned without
                    // throwing.
                    result.setResult(null);
                } catch (Exception e) {
                    result.setException(e);
                }
                return;
            }

            case 5: {
                // The target is cast to the default controller subtype but used through the base
                // type, so any other controller subtype fails the cast.
                SpecialEffectsController owner = (androidx.fragment.app.DefaultSpecialEffectsController) this.target;
                SpecialEffectsController.Operation operation = (SpecialEffectsController.Operation) arg;
                owner.applyContainerChangesToOperation$fragment_release(operation);
                return;
            }

            // The query Operation goes straight to the database with no try block, so any
            // exception from doQuery propagates out of run().
            case 6:
                ((Database) this.target).doQuery((Operation) arg);
                return;

            case 7: {
                String url = (String) arg;
                NativeVideoPlayerMobile nativePlayer = (NativeVideoPlayerMobile) this.target;
                // A released player is left untouched. Otherwise the order is stop, clear, load
                // url, prepare, then play unless pausedByUser is set, so a reload never overrides
                // a user pause.
                if (!nativePlayer.isReleased) {
                    try {
                        // mediaPlayer is re-read before each step, so if it becomes null midway
                        // only the remaining steps are skipped, with no NullPointerException.
                        androidx.media3.exoplayer.ExoPlayer player = nativePlayer.mediaPlayer;
                        if (player != null) {
                            player.stop();
                        }
                        androidx.media3.common.Player clearingPlayer = nativePlayer.mediaPlayer;
                        if (clearingPlayer != null) {
                            clearingPlayer.clearMediaItems();
                        }
                        androidx.media3.common.Player loadingPlayer = nativePlayer.mediaPlayer;
                        if (loadingPlayer != null) {
                            loadingPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(url));
                        }
                        androidx.media3.exoplayer.ExoPlayer preparingPlayer = nativePlayer.mediaPlayer;
                        if (preparingPlayer != null) {
                            preparingPlayer.prepare();
                        }
                        androidx.media3.exoplayer.ExoPlayer startingPlayer = nativePlayer.mediaPlayer;
                        if (startingPlayer != null) {
                            startingPlayer.setPlayWhenReady(!nativePlayer.pausedByUser);
                        }
                    } catch (Exception e) {
                        // Only the exception message is logged, and the player stays in whatever
                        // state the failing step left it, for example stopped and cleared with no
                        // item loaded.
                        Logs.error("❌ Error en fallback inverso: ", e.getMessage(),
                                "NativeVideoPlayerMobile");
                    }
                }
                return;
            }

            case 8: {
                PlayerActivity activity = (PlayerActivity) this.target;
                String url = (String) arg;
                PlayerActivity active = PlayerActivity.activeInstance;
                try {
                    // currentStreamUrl changes first, so it holds the new URL even when player is null
                    // or a call throws.
                    activity.currentStreamUrl = url;
                    // Unlike kind 7, the current item is not stopped or cleared first, and
                    // playback always resumes regardless of any user pause; player is re-read
                    // before each of the three calls.
                    Player player = activity.player;
                    if (player != null) {
                        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(url));
                    }
                    Player preparingPlayer = activity.player;
                    if (preparingPlayer != null) {
                        preparingPlayer.prepare();
                    }
                    Player startingPlayer = activity.player;
                    if (startingPlayer != null) {
                        startingPlayer.setPlayWhenReady(true);
                    }
                    Log.d("PlayerActivity", "✅ Canal cambiado: " + Logs.maskUrl(url));
                } catch (Exception e) {
                    Logs.error("❌ Error cambiando de canal: ", e.getMessage(),
                            "PlayerActivity");
                }
                return;
            }

            case 11: {
                // getState() is read anew for each listener rather than once before the loop; an
                // empty list does nothing.
                Iterator iterator = ((List) this.target).iterator();
                while (iterator.hasNext()) {
                    ((ConstraintListener) iterator.next()).onConstraintChanged(((ConstraintTracker) arg).getState());
                }
                return;
            }
        }
    }
}
