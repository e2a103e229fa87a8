/*
 * Hosts the Flutter UI. configureFlutterEngine caches the engine in a static and installs a
 * process-wide cookie handler and TLS defaults, each only once. It then registers the method
 * channels and two platform view factories. Static lists hold every live TV and mobile player, so
 * PlaybackLifecycle can pause, resume or release them from lifecycle callbacks. onPause and
 * onUserLeaveHint spare casting mobile players, onStop pauses all, and a finishing onDestroy
 * releases everything and kills the process. Wi-Fi and multicast locks live in fields, are taken
 * on request and are released on every onDestroy.
 */
package com.velvino.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.bridge.ChannelDispatcher;
import app.channels.FallbackHostnameVerifier;
import app.channels.FallbackTrustManager;
import app.channels.NativeVideoMobilePlayerFactory;
import app.channels.NativeVideoPlayerFactory;
import app.channels.StreamTls;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import app.channel.VivaPluginHandler;
import logutil.LogWithInt;
import notifications.NotificationChannelFactory;
import notifications.NotificationChannelLookup;
import app.plugins.NativeServiceHandler;
import app.bridge.BridgeHandler;
import texture.TexturePlayerHandler;
import util.MessageJoiner;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class MainActivity extends FlutterActivity {
    /**
     * Static, so it outlives this activity instance; each configureFlutterEngine call overwrites
     * it.
     */
    public static FlutterEngine cachedFlutterEngine = null;
    /**
     * These are raw lists. PlaybackLifecycle casts their items to NativeVideoPlayer and
     * NativeVideoPlayerMobile, so an item of any other type throws ClassCastException there.
     */
    public static final ArrayList tvPlayers = new ArrayList();
    public static final LinkedHashMap tvPlayersByViewId = new LinkedHashMap();
    public static final LinkedHashMap mobilePlayersByViewId = new LinkedHashMap();
    public static int nextViewId = 100000;
    public static final ArrayList mobilePlayers = new ArrayList();
    /**
     * Completed with true and cleared by onActivityResult when the request code is 1001.
     */
    public MethodChannel.Result pendingResult;
    public WifiManager.WifiLock wifiLock;
    public WifiManager.MulticastLock multicastLock;

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        cachedFlutterEngine = flutterEngine;
        // The default is replaced only when it is not already a CookieManager, so a repeated
        // configure keeps the cookies already stored; ACCEPT_ALL stores cookies from any origin,
        // and the null store makes CookieManager use its in-memory default.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            Log.i("MainActivity", "🍪 CookieManager global instalado");
        }
        // Locking StreamTls.INSTANCE and testing enabled installs the TLS defaults at most once
        // per process, even when engines configure at the same time; after a failure, enabled
        // stays false, so the next configure tries again.
        synchronized (StreamTls.INSTANCE) {
            if (!StreamTls.enabled) {
                try {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory load the platform's default trust anchors.
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    ArrayList x509Managers = new ArrayList();
                    for (TrustManager manager : trustManagers) {
                        if (manager instanceof X509TrustManager) {
                            x509Managers.add(manager);
                        }
                    }
                    // CollectionsKt.first throws NoSuchElementException when no X509TrustManager
                    // was returned; the catch below logs it and the install is skipped.
                    X509TrustManager defaultManager = (X509TrustManager) CollectionsKt.first(x509Managers);
                    FallbackTrustManager trustManager = new FallbackTrustManager(defaultManager);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    // This becomes the default for every HttpsURLConnection created afterwards in
                    // this process, not only for this activity.
                    HttpsURLConnection.setDefaultSSLSocketFactory(new StreamTls.TlsSocketFactory(socketFactory));
                    HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    HttpsURLConnection.setDefaultHostnameVerifier(new FallbackHostnameVerifier(defaultHostnameVerifier));
                    // Set only after both the socket factory and the hostname verifier are
                    // installed, so a partial failure leaves the flag false.
                    StreamTls.enabled = true;
                    Log.i("StreamTlsTrust", "Instalado (solo hilos de carga del reproductor)");
                } catch (Exception e) {
                    Log.w("StreamTlsTrust", "No se pudo instalar: " + e.getMessage());
                }
            }
        }
        // Each handler receives this activity; the leading integers are passed to their
        // constructors unchanged.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velvino.app/platform")
                .setMethodCallHandler(new NativeServiceHandler(8, this));
        // Dart must use these view-type strings to create the TV and mobile player views.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("native_video_player", new NativeVideoPlayerFactory(StandardMessageCodec.INSTANCE));
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("native_video_player_mobile", new NativeVideoMobilePlayerFactory(StandardMessageCodec.INSTANCE));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "native_texture_player").setMethodCallHandler(new TexturePlayerHandler(flutterEngine, this));
        // channelName is an instance field, and field initializers run at construction, so it is
        // already set when this line runs.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName)
                .setMethodCallHandler(new ChannelDispatcher(11, this));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velvino.app/remote_control")
                .setMethodCallHandler(new BridgeHandler(9, this));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velvino.app/cast_helper")
                .setMethodCallHandler(new VivaPluginHandler(7, this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        Intent intent = getIntent();
        // True only for a recreation from saved state (bundle not null) that still carries a VIEW
        // intent with the velvino scheme. Because && short-circuits, a null intent makes
        // areEqual(null, VIEW) false, and intent.getData() is never reached on a null intent.
        boolean isDuplicateRestored = bundle != null
                && Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")
                && Intrinsics.areEqual(intent.getData() != null ? intent.getData().getScheme() : null, "velvino");
        if (isDuplicateRestored) {
            Log.i("MainActivity", "🔗 Activity recreada con el deep link ya consumido: se descarta");
            // The intent is swapped for a MAIN copy without data before super.onCreate, so
            // anything that reads getIntent later sees no link.
            setIntent(new Intent(intent)
                    .setAction("android.intent.action.MAIN")
                    .setData(null));
        }
        super.onCreate(bundle);
    }

    @Override
    public final void onDestroy() {
        // isFinishing separates a real exit from a configuration recreation; players are released
        // only on a real exit.
        if (isFinishing()) {
            PlayerCleanup.releaseAll();
            PlaybackLifecycle.releaseForFullscreen();
        }

        // Liberar Locks
        releaseMulticastLock();
        releaseWifiLock();
        if (isFinishing()) {
            // The locks are released first, because nothing after killProcess can be relied on to
            // run, super.onDestroy included.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    public static final class PlaybackLifecycle {
        /**
         * TV players are always paused. A mobile player is skipped only when pauseCastingToo is
         * false and it is casting, so a cast session keeps playing through onPause but not through
         * onStop. A null mediaPlayer is skipped.
         */
        public static void pauseAll(boolean pauseCastingToo) {
            String msg = MessageJoiner.join("⏸️ Pausando ", tvPlayers.size(), " TV + ", mobilePlayers.size(), " mobile players");
            Log.d("MainActivity", msg);
            for (NativeVideoPlayer player : (ArrayList<NativeVideoPlayer>) tvPlayers) {
                androidx.media3.common.Player exo = player.mediaPlayer;
                if (exo != null) {
                    exo.pause();
                }
            }
            for (NativeVideoPlayerMobile player : (ArrayList<NativeVideoPlayerMobile>) mobilePlayers) {
                if (pauseCastingToo || !player.isCasting) {
                    androidx.media3.common.Player exo = player.mediaPlayer;
                    if (exo != null) {
                        exo.pause();
                    }
                }
            }
        }

        /**
         * Every TV player gets play and onHostResumed, even one without a mediaPlayer; mobile
         * players with pausedByUser set stay paused.
         */
        public static void resumeAll() {
            String msg = MessageJoiner.join("▶️ Resumiendo ", tvPlayers.size(), " TV + ", mobilePlayers.size(), " mobile players");
            Log.d("MainActivity", msg);
            for (NativeVideoPlayer player : (ArrayList<NativeVideoPlayer>) tvPlayers) {
                androidx.media3.common.Player exo = player.mediaPlayer;
                if (exo != null) {
                    exo.play();
                }
                player.onHostResumed();
            }
            for (NativeVideoPlayerMobile player : (ArrayList<NativeVideoPlayerMobile>) mobilePlayers) {
                if (player.pausedByUser) continue;
                androidx.media3.common.Player exo = player.mediaPlayer;
                if (exo != null) {
                    exo.play();
                }
            }
        }

        /**
         * The releasedForFullscreen flag makes each player release once, so repeated calls skip
         * it. Handler queues and retry state are cleared before releasePlayer, so no queued
         * progress or retry callback runs against the released player.
         */
        public static void releaseForFullscreen() {
            String msg = MessageJoiner.join("🎬 Liberando ", tvPlayers.size(), " TV + ", mobilePlayers.size(), " mobile players antes del fullscreen");
            Log.d("MainActivity", msg);

            // Se recorre una copia porque liberar un reproductor puede modificar la lista
            for (Object item : CollectionsKt.toList(tvPlayers)) {
                NativeVideoPlayer player = (NativeVideoPlayer) item;
                if (player.releasedForFullscreen) continue;
                Log.i("NativeVideoPlayer", "🎬 releaseForFullscreen viewId=" + player.viewId);
                player.releasedForFullscreen = true;
                player.playbackActive = false;
                player.switchingRenderer = false;
                player.progressHandler.removeCallbacksAndMessages(null);
                player.mainHandler.removeCallbacksAndMessages(null);
                player.retryBlocked = false;
                player.pendingAction = null;
                // Only TV players carry pendingAction state; the mobile loop below resets the rest
                // of the same fields.
                player.pendingActionQueued = false;
                player.releasePlayer();
            }

            for (Object item : CollectionsKt.toList(mobilePlayers)) {
                NativeVideoPlayerMobile player = (NativeVideoPlayerMobile) item;
                if (player.releasedForFullscreen) continue;
                Log.i("NativeVideoPlayerMobile", "🎬 releaseForFullscreen viewId=" + player.viewId);
                player.releasedForFullscreen = true;
                player.playbackActive = false;
                player.switchingRenderer = false;
                player.progressHandler.removeCallbacksAndMessages(null);
                player.mainHandler.removeCallbacksAndMessages(null);
                player.retryBlocked = false;
                player.releasePlayer();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // false keeps casting mobile players running while the activity is only paused.
        PlaybackLifecycle.pauseAll(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        PlaybackLifecycle.resumeAll();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // true also pauses casting mobile players once the activity is no longer visible.
        PlaybackLifecycle.pauseAll(true);
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        PlaybackLifecycle.pauseAll(false);
        Log.d("MainActivity", "🏠 HOME pressed - All players paused");
    }

    public final String channelName = "com.velvino.app/native_player";
    public final int requestCode = 1001;

    /**
     * Does nothing while a lock is already held, or when the Wi-Fi service is missing. Mode 3 is
     * WifiManager.WIFI_MODE_FULL_HIGH_PERF. With reference counting off, one release frees the
     * lock however many times it was acquired.
     */
    public final void acquireWifiLock() {
        WifiManager.WifiLock wifiLock = this.wifiLock;
        if (wifiLock == null || !wifiLock.isHeld()) {
            Object systemService = getApplicationContext().getSystemService("wifi");
            WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
            if (wifiManager == null) return;
            WifiManager.WifiLock lock = wifiManager.createWifiLock(3, "velvino-tvmode");
            lock.setReferenceCounted(false);
            lock.acquire();
            this.wifiLock = lock;
            Log.d("MainActivity", "📡 WifiLock adquirido (Modo TV)");
        }
    }

    /**
     * The field is cleared and the release is logged even when no lock was held or release threw,
     * so a later acquire always creates a fresh lock.
     */
    public final void releaseWifiLock() {
        try {
            WifiManager.WifiLock wifiLock = this.wifiLock;
            if (wifiLock != null && wifiLock.isHeld()) {
                WifiManager.WifiLock currentLock = this.wifiLock;
                if (currentLock != null) {
                    currentLock.release();
                }
            }
        } catch (Exception ignored) {
        }
        this.wifiLock = null;
        Log.d("MainActivity", "📡 WifiLock liberado");
    }

    public final void acquireMulticastLock() {
        WifiManager.MulticastLock multicastLock = this.multicastLock;
        if (multicastLock == null || !multicastLock.isHeld()) {
            Object systemService = getApplicationContext().getSystemService("wifi");
            WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
            if (wifiManager == null) return;
            WifiManager.MulticastLock lock = wifiManager.createMulticastLock("velvino-cast");
            // Reference counting is on, but acquire runs only when no lock is held, so each lock
            // here is acquired once and a single release frees it.
            lock.setReferenceCounted(true);
            lock.acquire();
            this.multicastLock = lock;
            Log.d("MainActivity", "📡 MulticastLock adquirido (cast discovery)");
        }
    }

    public final void releaseMulticastLock() {
        try {
            WifiManager.MulticastLock multicastLock = this.multicastLock;
            if (multicastLock != null && multicastLock.isHeld()) {
                WifiManager.MulticastLock currentLock = this.multicastLock;
                if (currentLock != null) {
                    currentLock.release();
                }
            }
        } catch (Exception ignored) {
        }
        this.multicastLock = null;
        Log.d("MainActivity", "📡 MulticastLock liberado");
    }

    @Override
    public final void onActivityResult(int code, int resultCode, Intent intent) {
        super.onActivityResult(code, resultCode, intent);
        // Other request codes only reach super. The pending result gets true whatever resultCode
        // is, and clearing it means a second callback cannot answer it twice.
        if (code == requestCode) {
            LogWithInt.print(resultCode, "🎬 PlayerActivity cerrado con resultCode: ", "MainActivity");
            MethodChannel.Result result = this.pendingResult;
            if (result != null) {
                result.success(Boolean.TRUE);
            }
            this.pendingResult = null;
        }
    }

    /**
     * Runs only on API 26 and above, and creates the channel only when
     * NotificationChannelLookup.find returns null, so repeated calls do not recreate it.
     */
    public final void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            Object systemService = getSystemService(NotificationManager.class);
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager == null || NotificationChannelLookup.find(notificationManager) != null) {
                return;
            }
            NotificationChannel channel = NotificationChannelFactory.create(getString(2131886307));
            notificationManager.createNotificationChannel(channel);
        }
    }
}
