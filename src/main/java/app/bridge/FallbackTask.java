/*
 * Another bundle of one-shot jobs keyed by an integer kind, each casting target to the type it
 * needs. The longest job, kind 6, retries playback for a mobile player. It bails out when there is
 * no player to work with, may swap a proxied URL for a relay address on even attempts, and tells
 * the Flutter side about the attempt. It then stops, clears and restarts the player, and resets
 * retryPending on both exit paths. Other kinds finish an RTSP prepare, call into the installations
 * service, delete the messaging token synchronously, forward a first-frame event, set a flag or
 * recreate an activity.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import com.velvino.app.NativeVideoPlayerMobile;

import app.player.bridge.Logs;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import textutil.Concat;
import textutil.WarningLogger;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.video.VideoSink;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one of several unrelated actions chosen by kind. The target must have the type that case
 * casts it to. A kind without a case does nothing.
 */
public final class FallbackTask implements Runnable {
    /**
     * Kinds with no case, such as 3 or 4, return without touching target.
     */
    public final int kind;
    public final Object target;

    public FallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                androidx.media3.exoplayer.rtsp.RtspMediaPeriod.maybeFinishPrepare((androidx.media3.exoplayer.rtsp.RtspMediaPeriod) target);
                return;
            case 1:
                ((FirebaseInstallations) target).lambda$getId$1();
                return;
            case 2: {
                TaskCompletionSource<Object> tcs = (TaskCompletionSource<Object>) target;
                try {
                    // Tasks.await blocks until the deletion task completes and refuses calls made
                    // on the main thread, so this kind needs a background thread.
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                    tcs.setResult(null);
                } catch (java.lang.Exception e) {
                    // Any failure, including one thrown by await, completes tcs with that
                    // exception instead of escaping run.
                    tcs.setException(e);
                }
                return;
            }
            case 5:
                ((VideoSink.Listener) target).onFirstFrameRendered();
                return;
            case 6: {
                NativeVideoPlayerMobile player = (NativeVideoPlayerMobile) target;

                // There is nothing to retry on a missing, released or detached player, but
                // retryPending is still reset, the same as on the normal exit.
                if (player.mediaPlayer == null || player.isReleased || player.isDetached) {
                    player.retryPending = false;
                    return;
                }

                String retryUrl = player.currentUrl;

                // Only proxied URLs go through the relay choice and the onPrivacyAttempt event;
                // all other URLs go straight to the restart.
                if (NativeVideoPlayerMobile.isProxied(retryUrl)) {
                    String relayUrl = null;

                    // From the second attempt on, every even attempt goes through the relay.
                    if (player.retryCount >= 2 && (player.retryCount % 2 == 0)
                            && NativeVideoPlayerMobile.isProxied(retryUrl)) {

                        // Example: a retryCount of 0 or 1 keeps the proxy, 2 relays, 3 keeps it
                        // and 4 relays. The logged and reported attempt number is retryCount + 1.
                        String origUrl = null;
                        try {
                            Uri proxiedUri =
                                    Uri.parse(retryUrl);
                            // A parse failure or a missing url parameter leaves origUrl null, so
                            // the proxied URL is kept.
                            origUrl = proxiedUri.getQueryParameter("url");
                        } catch (Exception ignored) {
                        }

                        // Only an original that starts with http in any letter case is relayed,
                        // and it is percent-encoded as the relay's url parameter.
                        if (origUrl != null
                                && !origUrl.isEmpty()
                                && StringsKt.startsWith(origUrl, "http", true)) {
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

                    // activeUrl records the URL this attempt uses, whether relay or proxy;
                    // currentUrl is left unchanged.
                    player.activeUrl = retryUrl;

                    try {
                        // A missing channel skips the event without notice, and a send failure is
                        // only logged, so the retry goes on either way.
                        MethodChannel privacyChannel = player.eventChannel;
                        if (privacyChannel != null) {
                            // The event map carries the 1-based attempt number and whether the
                            // relay was chosen.
                            Pair[] eventArgs = new Pair[]{
                                    new Pair<>("attempt", Integer.valueOf(player.retryCount + 1)),
                                    new Pair<>("relay", Boolean.valueOf(relayed))
                            };
                            privacyChannel.invokeMethod("onPrivacyAttempt", MapsKt.mapOf(eventArgs), null);
                        }
                    } catch (Exception e) {
                        WarningLogger.log(
                                "⚠️ No se pudo emitir onPrivacyAttempt: ",
                                e.getMessage(),
                                "NativeVideoPlayerMobile"
                        );
                    }
                }

                try {
                    // Stop and clear each read mediaPlayer again before calling it. An exception
                    // here or in restartPlayer is logged, and retryPending is still reset below.
                    androidx.media3.exoplayer.ExoPlayer exo = player.mediaPlayer;
                    if (exo != null) {
                        exo.stop();
                    }

                    androidx.media3.common.Player basePlayer = player.mediaPlayer;
                    if (basePlayer != null) {
                        basePlayer.clearMediaItems();
                    }

                    player.restartPlayer();

                } catch (Exception e) {
                    Logs.error("❌ Retry failed: ", e.getMessage(),
                            "NativeVideoPlayerMobile");
                }

                player.retryPending = false;
                return;
            }
            case 7:
                ((AtomicBoolean) target).set(true);
                return;
            case 14:
                Activity activity = (Activity) target;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    }
                    // Older levels recreate the same way; the library's reflective relaunch for them
                    // needs androidx.core's package-private ActivityRecreator and is left out.
                    activity.recreate();
                }
                return;
        }
    }
}
