/*
 * Packs one of many small jobs into a Runnable: kind picks the job, and first and second hold its
 * two inputs, cast to what that job expects. Several jobs report back through a
 * TaskCompletionSource or completer passed as second, setting either a result or the caught
 * exception. Kind 0 is the link that drives SerialExecutor: it runs the queued task and then asks
 * the executor for the next one. Other jobs run sqflite operations with transaction tracking,
 * start playback in PlayerActivity, forward media3 renderer events and set thread priority and
 * StrictMode policy.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.metrics.PlaybackMetrics;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.VideoSink;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.concurrent.CustomThreadFactory;
import com.google.firebase.concurrent.DelegatingScheduledFuture;

import com.google.android.gms.tasks.Tasks;
import callbacks.KindCallback;
import com.tekartik.sqflite.Database;
import com.tekartik.sqflite.operation.MethodCallOperation;
import com.tekartik.sqflite.operation.Operation;
import exec.DefaultExecutor;
import com.google.firebase.messaging.GmsRpc;
import com.google.firebase.messaging.Metadata;
import com.google.firebase.messaging.Store;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velvino.app.PlayerActivity;

import app.player.bridge.Logs;

import io.flutter.plugins.firebase.messaging.ContextHolder;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;

import java.util.HashMap;
import java.util.concurrent.Callable;

import kotlin.Unit;


public final class TypedTask implements Runnable {
    /**
     * Selects which task {@link #run()} performs with {@link #first} and {@link #second}.
     */
    public final int kind;
    /**
     * Its meaning depends on kind: for example a Runnable for kinds 0 and 15, a FirebaseMessaging
     * for 3 and 4, and a Database for 8.
     */
    public final Object first;
    /**
     * Often the TaskCompletionSource or completer that receives the outcome, or the SerialExecutor
     * for kind 0.
     */
    public final Object second;

    public TypedTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds a kind 15 task, with the runnable stored in first and the thread settings stored in
     * second.
     */
    public TypedTask(CustomThreadFactory policy, Runnable task) {
        this(task, 15, policy);
    }

    @Override
    public final void run() {
        // Any kind without its own case, such as 5, 10, 11 or 14, falls to default and treats
        // first as a font callback.
        switch (kind) {
            default:
                ((ResourcesCompat.FontCallback) first).onFontRetrieved((Typeface) second);
                break;
            case 16: {
                Callable callable = (Callable) first;
                DelegatingScheduledFuture.Completer result = (DelegatingScheduledFuture.Completer) second;
                try {
                    // The callable's value completes result, and any Exception it throws goes to
                    // setException, so the failure reaches the future instead of escaping run.
                    result.set(callable.call());
                }
                catch (Exception e) {
                    result.setException(e);
                }
                break;
            }
            case 15: {
                CustomThreadFactory settings = (CustomThreadFactory) second;
                // Priority and StrictMode policy are set on whichever thread runs this task before
                // the wrapped task starts; a null policy leaves that thread's current policy in
                // place.
                android.os.Process.setThreadPriority(settings.priority);
                StrictMode.ThreadPolicy threadPolicy = settings.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) first).run();
                break;
            }
            case 13: {
                AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) first;
                eventDispatcher.decoderReleased((String) second);
                break;
            }
            case 12: {
                AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) first;
                eventDispatcher.audioTrackInitialized((AudioSink.AudioTrackConfig) second);
                break;
            }
            case 9: {
                PlayerActivity playerActivity = (PlayerActivity) first;
                String streamUrl = (String) second;
                // The URL is stored before any player call, even when player is null.
                playerActivity.currentStreamUrl = streamUrl;
                MediaItem mediaItem = MediaItem.fromUri(streamUrl);
                // player is checked before every call because it may be null; without a player,
                // only the URL is stored and the logs still run.
                if (playerActivity.player != null) {
                    playerActivity.player.setMediaItem(mediaItem);
                }
                if (playerActivity.player != null) {
                    playerActivity.player.prepare();
                }
                long startPosition = playerActivity.startPosition;
                // Seeks only for a positive start position, so 1500 seeks to 1.5 s while 0 starts
                // from the beginning.
                if (startPosition > 0L) {
                    if (playerActivity.player != null) {
                        playerActivity.player.seekTo(startPosition);
                    }
                    Log.d("PlayerActivity", "Seeking to start position: " + playerActivity.startPosition + " ms");
                }
                if (playerActivity.player != null) {
                    playerActivity.player.setPlayWhenReady(true);
                }
                // The URL reaches the log only through Logs.maskUrl.
                Log.d("PlayerActivity", "Player initialized with URL: " + Logs.maskUrl(streamUrl));
                break;
            }
            case 8: {
                Database session = (Database) first;
                Operation request = (MethodCallOperation) second;
                Object inTransactionArg = request.getArgument("inTransaction");
                Boolean inTransaction = inTransactionArg instanceof Boolean ? (Boolean) inTransactionArg : null;
                // opensTransaction is 1 only when inTransaction is true, the request is transactional and it
                // carries no transactionId. In that case the request opens a new transaction. A
                // transactionId that is not an Integer throws ClassCastException.
                int opensTransaction = Boolean.TRUE.equals(inTransaction) && request.hasArgument("transactionId") && (Integer) request.getArgument("transactionId") == null ? 1 : 0;
                if (opensTransaction != 0) {
                    // Pre-increments the session counter and uses it as the new id, so a
                    // lastTransactionId of 4 makes both values 5.
                    session.currentTransactionId = ++session.lastTransactionId;
                }
                // If execution fails, an id assigned just above is cleared so a failed opening
                // request leaves no current transaction; a transaction that already existed is
                // kept.
                if (!session.executeOrError(request)) {
                    if (opensTransaction == 0) return;
                    session.currentTransactionId = null;
                    return;
                }
                if (opensTransaction != 0) {
                    // A request that opened a transaction answers with a map holding the new id
                    // instead of null.
                    HashMap response = new HashMap();
                    response.put("transactionId", session.currentTransactionId);
                    request.success(response);
                    return;
                }
                // An explicit false ends the current transaction after a successful run; a missing
                // or non-Boolean inTransaction leaves it unchanged.
                if (Boolean.FALSE.equals(inTransaction)) {
                    session.currentTransactionId = null;
                }
                request.success(null);
                break;
            }
            case 7: {
                VideoRendererEventListener.EventDispatcher eventDispatcher = (VideoRendererEventListener.EventDispatcher) first;
                eventDispatcher.enabled((DecoderCounters) second);
                break;
            }
            case 6:
                ((VideoSink.Listener) first).onVideoSizeChanged((VideoSize) second);
                break;
            case 4: {
                TaskCompletionSource completer = (TaskCompletionSource) second;
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) first;
                try {
                    // Completes the completer with the firebaseMessaging's value, or with the exception it
                    // threw.
                    completer.setResult(firebaseMessaging.blockingGetToken());
                }
                catch (Exception e) {
                    completer.setException(e);
                }
                break;
            }
            case 3: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) first;
                TaskCompletionSource completer = (TaskCompletionSource) second;
                try {
                    GmsRpc rpcClient = firebaseMessaging.gmsRpc;
                    Bundle bundle = new Bundle();
                    // The RPC carries delete set to 1 for the default sender id. Tasks.await
                    // blocks this thread until the RPC and its continuation finish, and throws if
                    // either fails, so the stored token is removed only after success.
                    bundle.putString("delete", "1");
                    Tasks.await(rpcClient.startRpc(Metadata.getDefaultSenderId(rpcClient.app), bundle, false)
                            .continueWith(new DefaultExecutor(), new KindCallback(14, rpcClient)));
                    Store store = FirebaseMessaging.getStore(firebaseMessaging.context);
                    String scope = firebaseMessaging.getSubtype();
                    String appId = Metadata.getDefaultSenderId(firebaseMessaging.firebaseApp);
                    // The token key for this subtype and sender id is removed while the store is
                    // locked, and commit writes it synchronously before the completer receives
                    // null.
                    synchronized (store) {
                        String key = Store.createTokenKey(scope, appId);
                        SharedPreferences.Editor editor = store.store.edit();
                        editor.remove(key);
                        editor.commit();
                    }
                    completer.setResult(null);
                }
                catch (Exception e) {
                    completer.setException(e);
                }
                break;
            }
            case 2: {
                TaskCompletionSource completer = (TaskCompletionSource) second;
                FlutterFirebaseMessagingPlugin messagingPlugin = (FlutterFirebaseMessagingPlugin) first;
                try {
                    HashMap statusMap = new HashMap();
                    // From API level 33 the plugin's own permission check supplies the status.
                    // Earlier levels report 1 when notifications are enabled for the app and 0
                    // otherwise.
                    if (Build.VERSION.SDK_INT >= 33) {
                        statusMap.put("authorizationStatus", messagingPlugin.checkPermissions());
                    } else {
                        Context applicationContext = ContextHolder.getApplicationContext();
                        NotificationManagerCompat notificationAccess = NotificationManagerCompat.from(applicationContext);
                        boolean enabled = notificationAccess.areNotificationsEnabled();
                        statusMap.put("authorizationStatus", enabled ? 1 : 0);
                    }
                    completer.setResult(statusMap);
                }
                catch (Exception e) {
                    completer.setException(e);
                }
                break;
            }
            case 1: {
                String name = (String) first;
                TaskCompletionSource completer = (TaskCompletionSource) second;
                try {
                    // FirebaseApp.getInstance throws IllegalStateException when no app has this
                    // name, so a missing app counts as already deleted and still completes with
                    // Unit. Other exceptions fail the task.
                    FirebaseApp.getInstance(name).delete();
                    completer.setResult(Unit.INSTANCE);
                }
                catch (IllegalStateException e) {
                    completer.setResult(Unit.INSTANCE);
                }
                catch (Exception e) {
                    completer.setException(e);
                }
                break;
            }
            case 0: {
                Runnable runnable = (Runnable) first;
                SerialExecutor serialExecutor = (SerialExecutor) second;
                try {
                    // The finally block calls runNext whether the task returns or throws, so a
                    // failing task does not stall the SerialExecutor queue; its exception still
                    // propagates afterwards.
                    runnable.run();
                    return;
                }
                finally {
                    serialExecutor.runNext();
                }
            }
        }
    }
}
