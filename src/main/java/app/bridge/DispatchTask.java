/*
 * Packs several unrelated one-shot jobs into one Runnable: the kind code picks the job and target
 * supplies the object it works on. Kind 2 is the longest path. It reads the persisted installation
 * entry under both an in-process monitor and a cross-process file lock, then registers the entry
 * or refreshes its token with neither lock held. It then writes the result back under the same two
 * locks, notifies listeners, updates the cached id and reports exactly one outcome. Other kinds
 * save a queue to preferences, reload a player's current URL, retry a stalled preview, or forward
 * a single call to a channel result, activity, listener or view.
 */
package app.bridge;

import com.google.firebase.FirebaseApp;

import io.flutter.plugin.common.MethodChannel;

import com.velvino.app.NativeVideoPlayer;
import com.velvino.app.NativeVideoPlayerMobile;

import app.player.bridge.Logs;

import com.google.firebase.installations.FidListener;

import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.CrossProcessLock;

import com.google.firebase.installations.local.PersistedInstallationEntry;
import com.google.firebase.installations.local.PersistedInstallation;

import com.google.firebase.messaging.ProxyNotificationInitializer;
import com.google.firebase.messaging.ProxyNotificationPreferences;
import com.google.firebase.messaging.SharedPreferencesQueue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.video.VideoSink;
import androidx.media3.ui.PlayerView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs one of several unrelated actions chosen by kind. The target must have the type that case
 * casts it to, or run throws ClassCastException. Any kind without a case treats the target as a
 * PlayerView.
 */
public final class DispatchTask implements Runnable {
    /**
     * Fixed at construction, so a task that is posted more than once takes the same branch on
     * every run.
     */
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Hands the RTSP period to its static helper; this branch does nothing else.
                androidx.media3.exoplayer.rtsp.RtspMediaPeriod.maybeFinishPrepare((androidx.media3.exoplayer.rtsp.RtspMediaPeriod) target);
                return;
            case 2: {
                PersistedInstallationEntry entry;
                FirebaseInstallations service = (FirebaseInstallations) target;
                // The same static monitor guards both the read and the later write, so threads in
                // this process do not interleave these steps; the named file lock extends that
                // across processes.
                Object lockObject = FirebaseInstallations.lockGenerateFid;
                synchronized (lockObject) {
                    FirebaseApp app = service.firebaseApp;
                    // Runs inside the monitor before any storage access, so a deleted app stops
                    // the task before the entry is read.
                    app.checkNotDeleted();
                    // acquire may return null, which the finally block allows for; in that case
                    // the read goes ahead without the cross-process lock.
                    CrossProcessLock processLock = CrossProcessLock.acquire(app.getApplicationContext(), "generatefid.lock");
                    try {
                        entry = service.persistedInstallation.readPersistedInstallationEntryValue();
                    } finally {
                        if (processLock != null) {
                            processLock.releaseAndClose();
                        }
                    }
                }
                // The server work below runs between the two locked sections, so no lock is held
                // during the network call.
                PersistedInstallationEntry updated;
                try {
                    // An unregistered entry or one whose registration failed is registered again.
                    // A registered entry with a valid token ends the task here with nothing
                    // written or reported. A registered entry with an expired token gets a new
                    // token.
                    if ((entry.getRegistrationStatus() == PersistedInstallation.RegistrationStatus.REGISTER_ERROR)
                            || (entry.getRegistrationStatus() == PersistedInstallation.RegistrationStatus.UNREGISTERED)) {
                        updated = service.registerFidWithServer(entry);
                    } else if (!service.utils.isAuthTokenExpired(entry)) {
                        return;
                    } else {
                        updated = service.fetchAuthTokenFromServer(entry);
                    }
                } catch (FirebaseInstallationsException e) {
                    // A server failure is reported and the task stops before anything is written,
                    // so the stored entry stays as it was read.
                    service.triggerOnException(e);
                    return;
                }
                synchronized (lockObject) {
                    FirebaseApp appForWrite = service.firebaseApp;
                    appForWrite.checkNotDeleted();
                    CrossProcessLock processLockForWrite = CrossProcessLock.acquire(appForWrite.getApplicationContext(), "generatefid.lock");
                    try {
                        // Replaces the stored entry with the server result, under the same two
                        // locks as the read.
                        service.persistedInstallation.insertOrUpdatePersistedInstallationEntry(updated);
                    } finally {
                        if (processLockForWrite != null) {
                            processLockForWrite.releaseAndClose();
                        }
                    }
                }
                // Listener calls and the cachedFid write lock the service instance, not the static
                // monitor used for storage.
                synchronized (service) {
                    // Listeners hear about a new id, or about an id that just became registered.
                    boolean changed = updated.isRegistered()
                            && !TextUtils.isEmpty(updated.getFirebaseInstallationId())
                            && (!TextUtils.equals(entry.getFirebaseInstallationId(), updated.getFirebaseInstallationId())
                            || !entry.isRegistered());

                    // Example: old entry unregistered with id A and updated entry registered with
                    // id A gives true through the last clause. Old registered A and new registered
                    // A gives false, so no listener is called.
                    if (changed) {
                        // Listeners are called in HashSet order, which is unspecified, and each
                        // one receives the new id.
                        Iterator<FidListener> it = ((HashSet<FidListener>) service.fidListeners).iterator();
                        while (it.hasNext()) {
                            it.next().onFidChanged(updated.getFirebaseInstallationId());
                        }
                    }
                }
                // Only a registered entry's id is cached. An unregistered result leaves the
                // earlier cachedFid in place.
                if (updated.isRegistered()) {
                    String id = updated.getFirebaseInstallationId();
                    synchronized (service) {
                        service.cachedFid = id;
                    }
                }
                // REGISTER_ERROR is reported as BAD_CONFIG. NOT_GENERATED or ATTEMPT_MIGRATION
                // becomes an IOException that asks for a retry. Every other status is passed on as
                // a reached state.
                if (updated.getRegistrationStatus() == PersistedInstallation.RegistrationStatus.REGISTER_ERROR) {
                    service.triggerOnException(new FirebaseInstallationsException(FirebaseInstallationsException.Status.BAD_CONFIG));
                } else if ((updated.getRegistrationStatus() == PersistedInstallation.RegistrationStatus.NOT_GENERATED)
                        || (updated.getRegistrationStatus() == PersistedInstallation.RegistrationStatus.ATTEMPT_MIGRATION)) {
                    service.triggerOnException(new IOException(
                            "Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
                } else {
                    service.triggerOnStateReached(updated);
                }
                return;
            }
            case 3:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                Context context = firebaseMessaging.context;
                // Initialization runs before the retention preference is written, and both run on
                // every run of this kind.
                ProxyNotificationInitializer.initialize(context);
                ProxyNotificationPreferences.setProxyRetention(context, firebaseMessaging.gmsRpc, firebaseMessaging.shouldRetainProxyNotifications());
                // Proxy retention is applied on every run. handleProxiedNotificationData() runs
                // only when shouldRetainProxyNotifications() is true.
                if (firebaseMessaging.shouldRetainProxyNotifications()) {
                    firebaseMessaging.handleProxiedNotificationData();
                }
                return;
            case 4: {
                SharedPreferencesQueue queue = (SharedPreferencesQueue) target;
                // Locks the in-memory queue so that no item is added or removed while it is
                // serialized.
                synchronized (queue.internalQueue) {
                    SharedPreferences.Editor editor = queue.sharedPreferences.edit();
                    String key = queue.queueName;
                    // Each item is followed by the separator, the last one included. Example:
                    // items a and b with separator "," are stored under queueName as "a,b,".
                    StringBuilder sb = new StringBuilder();
                    for (String item : queue.internalQueue) {
                        sb.append(item);
                        sb.append(queue.itemSeparator);
                    }
                    // apply returns before the value reaches storage, while the preferences object
                    // already holds the new string.
                    editor.putString(key, sb.toString()).apply();
                }
                return;
            }
            // Answers a pending Flutter method call as not implemented.
            case 5:
                ((MethodChannel.Result) target).notImplemented();
                return;
            // Asks the activity to rebuild its options menu.
            case 6:
                ((androidx.activity.ComponentActivity) target).invalidateMenu();
                return;
            // Forwards a dropped-frame notice to the sink listener.
            case 9:
                ((VideoSink.Listener) target).onFrameDropped();
                return;
            case 11: {
                NativeVideoPlayer player = (NativeVideoPlayer) target;

                // A released, recovering or disposed player is left untouched.
                if (!player.isReleased && !player.isRecovering
                        && !player.isDisposed) {

                    androidx.media3.common.Player exo = player.mediaPlayer;
                    // Still buffering (state 2) after playback had started: prepare again from scratch.
                    if (exo != null
                            && (player.hasPlayed || exo.getPlayWhenReady())
                            && exo.getPlaybackState() == 2
                            && player.isPreviewStalled()) {
                        // The stall threshold is decided inside isPreviewStalled; this branch only
                        // checks the buffering state and whether playback was started or
                        // requested.
                        Log.w("NativeVideoPlayer",
                                "⏱️ Preview estancado >6s tras reproducir — reintentando (prepare fresco)");
                        player.restartPreview("Rebuffer estancado 6s", false);
                    }
                    return;
                }
                return;
            }
            case 12: {
                NativeVideoPlayerMobile mobile = (NativeVideoPlayerMobile) target;
                // A released player gets no reload at all.
                if (mobile.isReleased) {
                    return;
                }

                try {
                    // Each step reads mediaPlayer again and skips itself if the field is null. The
                    // first exception is logged and the remaining steps are skipped.
                    androidx.media3.exoplayer.ExoPlayer exo = mobile.mediaPlayer;
                    if (exo != null) exo.stop();

                    androidx.media3.common.Player basePlayer = mobile.mediaPlayer;
                    if (basePlayer != null) basePlayer.clearMediaItems();

                    androidx.media3.common.Player baseForMedia = mobile.mediaPlayer;
                    if (baseForMedia != null) {
                        // Rebuilds the single media item from currentUrl.
                        baseForMedia.setMediaItem(androidx.media3.common.MediaItem.fromUri(mobile.currentUrl));
                    }
                    androidx.media3.exoplayer.ExoPlayer prepared = mobile.mediaPlayer;
                    if (prepared != null) prepared.prepare();

                    androidx.media3.exoplayer.ExoPlayer playing = mobile.mediaPlayer;
                    // Restarts playback only if the user had not paused, so a reload keeps a user
                    // pause in place.
                    if (playing != null) playing.setPlayWhenReady(!mobile.pausedByUser);
                } catch (Exception e) {
                    // Only the exception message is logged, with no stack trace.
                    Logs.error("❌ Error en fallback ts: ", e.getMessage(),
                            "NativeVideoPlayerMobile");
                }
                return;
            }
            // Every kind not listed above, such as 1, 7, 8 or 10, lands here and requests a redraw
            // of the view.
            default:
                ((PlayerView) target).invalidate();
        }
    }
}
