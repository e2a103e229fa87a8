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

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import analytics.MetricsReporter;
import apps.AppInstance;
import async.ResultCompleter;
import async.Waiter;
import callbacks.KindCallback;
import calls.MethodDbRequest;
import compat.NotificationAccess;
import core.ContextStore;
import db.SqlSession;
import decoder.DecoderStats;
import exec.DefaultExecutor;
import fonts.FontLoader;
import futures.SettableResult;
import network.NetworkObserver;
import network.TelephonyCallbackImpl;
import ops.DbRequest;
import plugin.MessagingPlugin;
import plugin.SwitchTask;
import render.SourceRenderer;
import rpc.AppIds;
import rpc.ResultSupplier;
import rpc.RpcClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velvino.app.PlayerActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;

import kotlin.Unit;

import v4.Completer;
import v4.ThreadSettings;

/**
 * Each kind expects fixed runtime types in first and second. A mismatch fails with
 * ClassCastException only when run() executes, not at construction.
 */
public final class TypedTask implements Runnable {
    /**
     * Selects which task {@link #run()} performs with {@link #first} and {@link #second}.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public TypedTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds kind 15. The task goes into first and the settings into second, the reverse of this
     * constructor's parameter order.
     */
    public TypedTask(ThreadSettings policy, Runnable task) {
        this(task, 15, policy);
    }

    @Override
    public final void run() {
        switch (kind) {
            // Every kind not listed below ends up here, including any value above 17 or below 0,
            // and is treated as a font-load callback.
            default:
                ((FontLoader.Callback) first).onFontLoaded((Typeface) second);
                break;
            case 17: {
                SourceRenderer renderer = (SourceRenderer) first;
                // The read result is stored in readResult for a later reader rather than returned.
                renderer.readResult.set(renderer.readSource((FormatHolder) second, renderer.inputBuffer, 0));
                break;
            }
            case 16: {
                Callable callable = (Callable) first;
                // The result gets either the callable's value or its exception. Errors are not
                // caught here, so they leave the result unset.
                SettableResult result = ((Completer) second).this$0;
                try {
                    result.set(callable.call());
                }
                catch (Exception e1) {
                    result.setException(e1);
                }
                break;
            }
            case 15: {
                ThreadSettings settings = (ThreadSettings) second;
                // The priority and policy are applied to the thread that runs this task and are
                // still in force after the task returns.
                android.os.Process.setThreadPriority(settings.priority);
                StrictMode.ThreadPolicy threadPolicy = settings.threadPolicy;
                // A null policy leaves the thread's current StrictMode policy unchanged.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) first).run();
                break;
            }
            case 14: {
                androidx.media3.exoplayer.audio.d_2.b_2 routingListener = (androidx.media3.exoplayer.audio.d_2.b_2) first;
                AudioDeviceInfo deviceInfo = ((AudioRouting) second).getRoutedDevice();
                // Without a routed device nothing is posted.
                if (deviceInfo == null) {
                    return;
                }
                // The switch is posted as a separate task instead of being handled inline in this
                // callback.
                routingListener.c.post(new SwitchTask(routingListener, 12, deviceInfo));
                break;
            }
            case 13: {
                AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) first;
                eventDispatcher.b.r((String) second);
                break;
            }
            case 12: {
                AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) first;
                eventDispatcher.b.b((AudioSink.a_2) second);
                break;
            }
            case 11: {
                PlaybackMetrics playbackMetrics = (PlaybackMetrics) second;
                ((MetricsReporter) first).playbackSession.reportPlaybackMetrics(playbackMetrics);
                break;
            }
            case 10: {
                NetworkObserver observer = ((NetworkObserver.Receiver) first).this$0;

                Context context = (Context) second;
                // Map the active connection to a network type code
                int networkType;
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing service and a SecurityException both give 0. This is kept apart from
                // 1, which means there is no connected network.
                if (connectivityManager == null) {
                    networkType = 0;
                } else {
                    NetworkInfo networkInfo = null;
                    boolean denied = false;
                    try {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    }
                    catch (SecurityException e1) {
                        denied = true;
                    }
                    if (denied) {
                        networkType = 0;
                    } else if (networkInfo == null || !networkInfo.isConnected()) {
                        networkType = 1;
                    } else {
                        // Examples: Wi-Fi and cellular IWLAN both give 2, WiMAX and LTE both give
                        // 5, an unlisted mobile subtype gives 6 and an unlisted transport type
                        // gives 8.
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                                networkType = 2;
                                break;
                            case ConnectivityManager.TYPE_WIMAX:
                                networkType = 5;
                                break;
                            case ConnectivityManager.TYPE_ETHERNET:
                                networkType = 7;
                                break;
                            case ConnectivityManager.TYPE_MOBILE:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                                switch (networkInfo.getSubtype()) {
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                        networkType = 3;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                        networkType = 4;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                        networkType = 5;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                                        networkType = 2;
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_NR:
                                        // NR maps to 9 only from API 29 on. On older releases it
                                        // gives 0.
                                        if (Build.VERSION.SDK_INT < 29) {
                                            networkType = 0;
                                            break;
                                        }
                                        networkType = 9;
                                        break;
                                    default:
                                        networkType = 6;
                                        break;
                                }
                                break;
                            default:
                                networkType = 8;
                                break;
                        }
                    }
                }
                // From API 31 a result of 5 (LTE or WiMAX) is not reported on this path. The
                // observer receives 5 here only if the callback step throws.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        TelephonyCallbackImpl telephonyCallbackImpl = new TelephonyCallbackImpl(observer);
                        // The callback stays registered only between this call and the unregister
                        // call that follows.
                        telephonyManager.registerTelephonyCallback(observer.callbackExecutor, telephonyCallbackImpl);
                        telephonyManager.unregisterTelephonyCallback(telephonyCallbackImpl);
                    }  catch (RuntimeException e1) {
                        observer.updateNetworkType(5);
                    }
                } else {
                    observer.updateNetworkType(networkType);
                }
                break;
            }
            case 9: {
                PlayerActivity playerActivity = (PlayerActivity) first;
                String str = (String) second;
                // The URL is stored even when no player exists. Each player call below has its own
                // null check.
                playerActivity.currentStreamUrl = str;
                androidx.media3.common.e_2 mediaItem = androidx.media3.common.e_2.a(str);
                if (playerActivity.player != null) {
                    playerActivity.player.y(mediaItem);
                }
                if (playerActivity.player != null) {
                    playerActivity.player.i();
                }
                // The seek happens only for a positive start position. It runs after the new item
                // is passed to the player, so it applies to that item.
                long startPosition = playerActivity.startPosition;
                if (startPosition > 0L) {
                    if (playerActivity.player != null) {
                        playerActivity.player.v(startPosition);
                    }
                    // This is logged even when the player is null and no seek happened.
                    Log.d("PlayerActivity", "Seeking to start position: " + playerActivity.startPosition + " ms");
                }
                if (playerActivity.player != null) {
                    playerActivity.player.d(true);
                }
                Log.d("PlayerActivity", "Player initialized with URL: " + str);
                break;
            }
            case 8: {
                SqlSession session = (SqlSession) first;
                DbRequest request = (MethodDbRequest) second;
                Object inTransactionArg = request.getArgument("inTransaction");
                Boolean inTransaction = inTransactionArg instanceof Boolean ? (Boolean) inTransactionArg : null;
                // n is 1 only when inTransaction is true, the request is transactional and it
                // carries no transactionId. In that case the request opens a new transaction. A
                // transactionId that is not an Integer throws ClassCastException.
                int n = Boolean.TRUE.equals(inTransaction) && request.isTransactional() && (Integer) request.getArgument("transactionId") == null ? 1 : 0;
                if (n != 0) {
                    // New ids come from an incrementing counter. For example, lastTransactionId 4
                    // gives the id 5.
                    session.transactionId = ++session.lastTransactionId;
                }
                // On failure no success is sent from here. An id that this request just opened is
                // cleared again.
                if (!session.execute(request)) {
                    if (n == 0) return;
                    session.transactionId = null;
                    return;
                }
                // Opening a transaction replies with its id, for example {transactionId: 5}, and
                // skips the clearing step below.
                if (n != 0) {
                    HashMap hashMap = new HashMap();
                    hashMap.put("transactionId", session.transactionId);
                    request.success(hashMap);
                    return;
                }
                // Only an explicit false ends the current transaction. A missing or non-Boolean
                // argument leaves it open.
                if (Boolean.FALSE.equals(inTransaction)) {
                    session.transactionId = null;
                }
                request.success(null);
                break;
            }
            case 7: {
                VideoRendererEventListener.EventDispatcher eventDispatcher = (VideoRendererEventListener.EventDispatcher) first;
                eventDispatcher.b.A((DecoderStats) second);
                break;
            }
            case 6:
                ((androidx.media3.exoplayer.video.y_2.a_2) first).a((VideoSize) second);
                break;
            case 5:
                ((androidx.media3.exoplayer.video.e_2.a_2) first).this$0.h.a((VideoSize) second);
                break;
            case 4: {
                ResultCompleter completer = (ResultCompleter) second;
                ResultSupplier supplier = (ResultSupplier) first;
                try {
                    // Completes the completer with the supplier's value, or with the exception it
                    // threw.
                    completer.setResult(supplier.get());
                }
                catch (Exception e1) {
                    completer.setError(e1);
                }
                break;
            }
            case 3: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) first;
                ResultCompleter completer = (ResultCompleter) second;
                try {
                    RpcClient rpcClient = firebaseMessaging.d;
                    Bundle bundle = new Bundle();
                    bundle.putString("delete", "1");
                    // If the request step throws, the local entry below is not removed and the
                    // exception goes to the completer.
                    Waiter.await(rpcClient.startRequest(AppIds.idOf(rpcClient.app), bundle, false)
                            .continueWith(new DefaultExecutor(), new KindCallback(14, rpcClient)));
                    com.google.firebase.messaging.a_2 store = FirebaseMessaging.e(firebaseMessaging.c);
                    String scope = firebaseMessaging.f();
                    String appId = AppIds.idOf(firebaseMessaging.a);
                    // Locking on the store keeps this removal from interleaving with other code
                    // that synchronizes on it. commit() writes before returning.
                    synchronized (store) {
                        String key = com.google.firebase.messaging.a_2.a(scope, appId);
                        SharedPreferences.Editor edit = store.a.edit();
                        edit.remove(key);
                        edit.commit();
                    }
                    completer.setResult(null);
                }
                catch (Exception e1) {
                    completer.setError(e1);
                }
                break;
            }
            case 2: {
                ResultCompleter completer = (ResultCompleter) second;
                MessagingPlugin messagingPlugin = (MessagingPlugin) first;
                try {
                    HashMap hashMap = new HashMap();
                    // From API 33 the plugin's permission check supplies the status. Below that,
                    // notifications enabled gives 1 and disabled gives 0.
                    if (Build.VERSION.SDK_INT >= 33) {
                        hashMap.put("authorizationStatus", messagingPlugin.checkPermissions());
                    } else {
                        Context applicationContext = ContextStore.context;
                        NotificationAccess notificationAccess = new NotificationAccess(applicationContext);
                        boolean enabled = notificationAccess.notificationManager.areNotificationsEnabled();
                        hashMap.put("authorizationStatus", enabled ? 1 : 0);
                    }
                    completer.setResult(hashMap);
                }
                catch (Exception e1) {
                    completer.setError(e1);
                }
                break;
            }
            case 1: {
                String name = (String) first;
                ResultCompleter completer = (ResultCompleter) second;
                try {
                    AppInstance.forName(name).delete();
                    completer.setResult(Unit.INSTANCE);
                }
                catch (IllegalStateException e1) {
                    completer.setResult(Unit.INSTANCE);
                }
                catch (Exception e1) {
                    completer.setError(e1);
                }
                break;
            }
            case 0: {
                Runnable runnable = (Runnable) first;
                SerialExecutor serialExecutor = (SerialExecutor) second;
                // runNext sits in finally so the queue moves on even when the task throws. The
                // exception still propagates to the caller.
                try {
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
