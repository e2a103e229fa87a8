/*
 * Runnable that carries four untyped slots and reads them according to its mode. Mode 0 serves a
 * cast_play call: it hands the Intent to the PlayerActivity already showing, or it releases
 * playback for fullscreen and starts a new PlayerActivity, then answers the Flutter MethodChannel
 * result with success or a CAST_FAILED error. Other modes finish FlutterLoader initialization on
 * the calling thread and only afterwards post the callback to a Handler.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.velvino.app.MainActivity;
import com.velvino.app.PlayerActivity;
import com.velvino.app.PlayerLauncher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

// Modo 0: cast_play (cambia el contenido de la PlayerActivity activa o lanza una nueva).
// Resto: inicializa con el contexto de aplicación y publica el callback en un Handler.
@SuppressWarnings("unchecked")
public final class CastLaunchRunnable implements Runnable {
    /**
     * Mode 0 reads payload as the Intent, data as the URL, host as MainActivity and callback as
     * the result; other modes read them as FlutterLoader, Context, Handler and the posted callback.
     */
    public final int mode;
    public final Object payload;
    public final Object data;
    public final Object host;
    public final Object callback;

    /**
     * Mode comes last here but first in the fields; the slots are only cast in run(), so a wrongly
     * typed slot surfaces as a ClassCastException when the runnable executes.
     */
    public CastLaunchRunnable(Object payload, Object data, Object host, Object callback, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.data = data;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String streamUrl = (String) this.data;
                Context mainActivity = (MainActivity) this.host;
                MethodChannel.Result result = (MethodChannel.Result) this.callback;
                FlutterEngine engine = MainActivity.cachedFlutterEngine;
                PlayerActivity switchActivity;
                try {
                    switchActivity = PlayerActivity.activeInstance;
                } catch (Exception e) {
                    Log.e("MainActivity", "🎮 cast_play error: " + e.getMessage(), e);
                    result.error("CAST_FAILED", e.getMessage(), null);
                    break;
                }
                Intent playIntent = (Intent) payload;
                try {
                    // An existing PlayerActivity switches content in place, so no new activity is
                    // started and current playback is not released.
                    if (switchActivity != null) {
                        Log.d("MainActivity", "🎮 cast_play → PlayerActivity activa, switch en caliente");
                        switchActivity.handleRemoteSwitch(playIntent);
                    } else {
                        // La URL puede llevar credenciales: se enmascaran antes de loggear.
                        String loggedUrl = streamUrl == null ? null : streamUrl
                                .replaceAll("(live|movie|series|play|hls|hlsr|auth)/[^\\s\"]+", "$1/***")
                                .replaceAll("(username|password|token)=[^&\\s\"]+", "$1=***");
                        Log.d("MainActivity", "🎮 cast_play → lanzando PlayerActivity nueva con url=" + loggedUrl);
                        // Launch preparation and the fullscreen release both happen before
                        // startActivity, so the new activity starts after current playback has
                        // been released.
                        PlayerLauncher.prepareLaunch();
                        FlutterEngine currentEngine = MainActivity.cachedFlutterEngine;
                        MainActivity.PlaybackLifecycle.releaseForFullscreen();
                        // setFlags replaces any flags the Intent already carried instead of adding
                        // to them.
                        playIntent.setFlags(537001984);
                        mainActivity.startActivity(playIntent);
                    }
                    // Success is sent with null after either branch; an exception in either branch
                    // is reported as CAST_FAILED with its message instead.
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MainActivity", "🎮 cast_play error: " + e.getMessage(), e);
                    result.error("CAST_FAILED", e.getMessage(), null);
                }
                break;
            }
            // ensureInitializationComplete blocks until the loader is initialized, so the callback
            // is posted only after initialization finishes; an exception there leaves the callback
            // unposted.
            default: {
                ((FlutterLoader) this.payload).ensureInitializationComplete(((Context) this.data).getApplicationContext(), null);
                ((Handler) this.host).post((Runnable) this.callback);
                break;
            }
        }
    }
}
