package app.bridge;

import appcore.AppInstance;

import channels.CallResult;

import com.velvino.app.NativeVideoPlayer;
import com.velvino.app.NativeVideoPlayerMobile;

import enginehost.EngineLoader;

import errorlog.ErrorLogger;

import installevents.IdListener;

import installid.InstallationException;
import installid.InstallationService;
import installid.ProcessLock;

import installstore.InstallEntry;
import installstore.InstallRecord;

import pushsupport.PrefsQueue;
import pushsupport.ProxyRetention;
import pushsupport.ProxySetup;

import tasks.TaskQueue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.ui.PlayerView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs one of several unrelated actions chosen by kind. The target must have the type that case
 * casts it to, or run throws ClassCastException. Any kind above 16 treats the target as a
 * PlayerView.
 */
public final class DispatchTask implements Runnable {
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
                androidx.media3.exoplayer.rtsp.f_2.c((androidx.media3.exoplayer.rtsp.f_2) target);
                return;
            case 1:
                ((SsMediaSource) target).A();
                return;
            case 2: {
                InstallEntry entry;
                InstallationService service = (InstallationService) target;
                // The class-wide lock and the cross-process lock together keep other threads and
                // processes from writing the stored entry while it is read. Both are released
                // before registering or refreshing.
                Object lockObject = InstallationService.lock;
                synchronized (lockObject) {
                    AppInstance app = service.app;
                    app.checkActive();
                    ProcessLock processLock = ProcessLock.acquire(app.context);
                    try {
                        entry = service.store.read();
                    } finally {
                        if (processLock != null) {
                            processLock.release();
                        }
                    }
                }
                InstallEntry updated;
                // Entries that are unregistered or failed to register are registered again. Any
                // other entry is refreshed only when tokenCheck asks for it. Otherwise the task
                // ends with no write, no notification and no completion.
                try {
                    if ((entry.getStatus() == InstallRecord.Status.REGISTER_ERROR)
                            || (entry.getStatus() == InstallRecord.Status.UNREGISTERED)) {
                        updated = service.register(entry);
                    } else if (!service.tokenCheck.needsRefresh(entry)) {
                        return;
                    } else {
                        updated = service.refreshToken(entry);
                    }
                } catch (InstallationException e) {
                    // A failure is reported and nothing is persisted, so the stored entry keeps
                    // its earlier state.
                    service.fail(e);
                    return;
                }
                // The result is written under the same two locks as the read, before listeners or
                // waiting callers hear about it.
                synchronized (lockObject) {
                    AppInstance app2 = service.app;
                    app2.checkActive();
                    ProcessLock processLock2 = ProcessLock.acquire(app2.context);
                    try {
                        service.store.write(updated);
                    } finally {
                        if (processLock2 != null) {
                            processLock2.release();
                        }
                    }
                }
                synchronized (service) {
                    // Listeners hear about a new id, or about an id that just became registered.
                    boolean changed = updated.isRegistered()
                            && !TextUtils.isEmpty(updated.installId)
                            && (!TextUtils.equals(entry.installId, updated.installId)
                            || !entry.isRegistered());

                    if (changed) {
                        Iterator<IdListener> it = ((HashSet<IdListener>) service.idListeners).iterator();
                        while (it.hasNext()) {
                            it.next().onIdChanged();
                        }
                    }
                }
                // Only a registered entry's id is cached. An unregistered result leaves the
                // earlier cachedId in place.
                if (updated.isRegistered()) {
                    String id = updated.installId;
                    synchronized (service) {
                        service.cachedId = id;
                    }
                }
                // REGISTER_ERROR and the two statuses that have no validated id fail the pending
                // callers. Every other status completes them with the updated entry.
                if (updated.getStatus() == InstallRecord.Status.REGISTER_ERROR) {
                    service.fail(new InstallationException());
                } else if ((updated.status == InstallRecord.Status.NOT_GENERATED)
                        || (updated.status == InstallRecord.Status.ATTEMPT_MIGRATION)) {
                    service.fail(new IOException(
                            "Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
                } else {
                    service.complete(updated);
                }
                return;
            }
            case 3:
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                Context context = firebaseMessaging.c;
                ProxySetup.init(context);
                ProxyRetention.apply(context, firebaseMessaging.d, firebaseMessaging.l());
                // Proxy retention is applied on every run. i() runs only when l() is true.
                if (firebaseMessaging.l()) {
                    firebaseMessaging.i();
                }
                return;
            case 4: {
                PrefsQueue queue = (PrefsQueue) target;
                // Holding the items monitor keeps the list fixed while it is joined. Every item is
                // followed by the separator, so items a and b with separator "," store "a,b,", and
                // an empty list stores an empty string. apply() writes to disk asynchronously.
                synchronized (queue.items) {
                    SharedPreferences.Editor editor = queue.prefs.edit();
                    String key = queue.key;
                    StringBuilder sb = new StringBuilder();
                    for (String str : queue.items) {
                        sb.append(str);
                        sb.append(queue.separator);
                    }
                    editor.putString(key, sb.toString()).apply();
                }
                return;
            }
            case 5:
                ((CallResult) target).notImplemented();
                return;
            case 6:
                ((androidx.activity.h_2) target).invalidateMenu();
                return;
            case 7:
                androidx.activity.i_2.a((androidx.activity.i_2) target);
                return;
            case 8:
                ((androidx.media3.exoplayer.video.e_2.a_2) target).this$0.h.c();
                return;
            case 9:
                ((androidx.media3.exoplayer.video.y_2.a_2) target).d();
                return;
            case 10: {
                androidx.media3.exoplayer.video.p_2.c_2 frameCallback =
                        (androidx.media3.exoplayer.video.p_2.c_2) target;
                frameCallback.a.postVsyncCallback(frameCallback);
                return;
            }
            case 11: {
                NativeVideoPlayer player = (NativeVideoPlayer) target;

                // A player that is released, recovering or disposed is left untouched.
                if (!player.isReleased && !player.isRecovering
                        && !player.isDisposed) {

                    androidx.media3.common.f_2 exo = player.exoPlayer;
                    // Still buffering (state 2) after playback had started: prepare again from scratch.
                    if (exo != null
                            && (player.hasPlayed || exo.s())
                            && exo.h() == 2
                            && player.isPreviewStalled()) {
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
                if (mobile.isReleased) {
                    return;
                }

                try {
                    // Each step reads exoPlayer again and skips itself if the field is null. The
                    // first exception is logged and the remaining steps are skipped.
                    androidx.media3.exoplayer.c_2 exo = mobile.exoPlayer;
                    if (exo != null) exo.stop();

                    androidx.media3.common.b_2 basePlayer = mobile.exoPlayer;
                    if (basePlayer != null) basePlayer.w();

                    androidx.media3.common.b_2 baseForMedia = mobile.exoPlayer;
                    if (baseForMedia != null) {
                        baseForMedia.y(androidx.media3.common.e_2.a(mobile.sourceUrl));
                    }
                    androidx.media3.exoplayer.c_2 prepared = mobile.exoPlayer;
                    if (prepared != null) prepared.i();

                    androidx.media3.exoplayer.c_2 playing = mobile.exoPlayer;
                    if (playing != null) playing.d(!mobile.isPaused);
                } catch (Exception e) {
                    ErrorLogger.log("❌ Error en fallback ts: ", e.getMessage(),
                            "NativeVideoPlayerMobile");
                }
                return;
            }
            case 13:
                ((io.flutter.plugin.platform.r_2) target).h(false);
                return;
            case 14:
                ((EngineLoader) target).engine.nativeBridge.prefetchDefaultFontManager();
                return;
            case 15:
                ((TaskQueue.Entry) target).execute();
                return;
            case 16:
                ((androidx.media3.ui.c_2) target).s();
                return;
            default:
                ((PlayerView) target).invalidate();
        }
    }
}
