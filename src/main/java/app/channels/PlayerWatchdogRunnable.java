/*
 * A single Runnable type covers several PlayerActivity tasks, chosen by mode. Mode 0 finishes the
 * activity. Mode 1 shows or hides a view inside playerView. Mode 2 calls applyPendingUpdate. Mode
 * 3 reacts to live buffering that has not progressed. Any other mode runs the live no-picture
 * check, which reposts activity.noPictureCheck on mainHandler until it reaches a decision. Every
 * branch reads and writes the activity's fields directly, so it must run on the thread that owns
 * them.
 */
package app.channels;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.google.common.collect.ImmutableList;

import com.velvino.app.PlayerActivity;

import java.util.Iterator;

public final class PlayerWatchdogRunnable implements java.lang.Runnable {
    public final PlayerActivity activity;
    public final int mode;

    public PlayerWatchdogRunnable(int mode, PlayerActivity playerActivity) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int visibility = 0;
        PlayerActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                {
                    PlayerActivity current = PlayerActivity.activeInstance;
                    activity.finish();
                    return;
                }
            case 1:
                {
                    View playerView = activity.playerView;
                    View view = playerView.findViewById(2131361895);
                    if (view != null) {
                        // Hidden for live TV or when there is no next episode.
                        String nextEpisodeUrl;
                        // 8 is View.GONE; otherwise visibility stays 0, View.VISIBLE. For example,
                        // live TV is hidden even when nextEpisodeUrl is set, and VOD with an empty
                        // URL is hidden as well.
                        if (activity.isLiveTv || (nextEpisodeUrl = activity.nextEpisodeUrl) == null || nextEpisodeUrl.length() == 0) {
                            visibility = 8;
                        }
                        view.setVisibility(visibility);
                    }
                    return;
                }
            case 2:
                {
                    PlayerActivity current = PlayerActivity.activeInstance;
                    activity.applyPendingUpdate();
                    return;
                }
            case 3:
                {
                    // Acts when the player is still buffering (state 2) as this check fires.
                    Player player = activity.player;
                    // The branch does nothing for VOD, for a finishing activity, for any state
                    // other than buffering, or while a recovery is already running.
                    if (player != null && !activity.isFinishing() && activity.isLiveTv && player.getPlaybackState() == 2
                            && !activity.isRecovering) {
                        // In the background no restart is attempted; retryOnResume leaves the
                        // retry for onResume.
                        if (!activity.isInForeground) {
                            activity.retryOnResume = true;
                            Log.i("PlayerActivity",
                                    "\u23f8\ufe0f Buffering estancado en segundo plano \u2014 reintento aplazado a onResume");
                        } else if (player.getPlayWhenReady()) {
                            Log.w("PlayerActivity",
                                    "\u23f1\ufe0f Buffering estancado (ventana "
                                    + (activity.isInitialBuffering ? "inicial 15s" : "rebuffer 8s")
                                    + ") sin error \u2014 actuando");
                            // tryRecover runs first. restartPlayback(false) is the fallback only
                            // when tryRecover returned false and isRecovering, read again after
                            // the call, is still false.
                            if (!activity.tryRecover(
                                    "Buffering estancado en HLS (sesi\u00f3n del panel reiniciada en silencio)", false)
                                    && !activity.isRecovering) {
                                activity.restartPlayback(false);
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    PlayerActivity current = PlayerActivity.activeInstance;
                    if (!activity.isFinishing() && activity.isInForeground && activity.isLiveTv
                            && !activity.noPictureHandled) {
                        Player player = activity.player;
                        if (player != null && player.getPlayWhenReady()) {
                            long uptimeMillis = SystemClock.uptimeMillis();
                            long sinceStart = uptimeMillis - activity.lastPlayStartUptime;
                            boolean recovering = activity.isRecovering;
                            // Because && binds tighter than ||, this reads (!recovering &&
                            // sinceStart >= 25000) || sinceFirstStart >= 60000. Example: a player
                            // recovering for 40 s since its first start is rescheduled, but at 60
                            // s it is judged even mid-recovery.
                            if (!recovering && sinceStart >= 25000L
                                    || uptimeMillis - activity.firstPlayStartUptime >= 60000L) {
                                Tracks tracks = player.getCurrentTracks();
                                ImmutableList<Tracks.Group> groups = tracks.getGroups();
                                // Streams whose tracks hold no video group (type 2) are not checked.
                                if (!groups.isEmpty()) {
                                    if (groups.isEmpty()) {
                                        return;
                                    }
                                    Iterator<Tracks.Group> iterator = groups.iterator();
                                    do {
                                        if (!iterator.hasNext()) {
                                            return;
                                        }
                                    } while (iterator.next().getType() != 2);
                                }
                                // The notice fires when isPlaying() is false, the video width is at most 0, or
                                // neither firstFrameRendered nor renderedFrames shows a rendered
                                // frame.
                                if (!player.isPlaying() || player.getVideoSize().width <= 0
                                        || !activity.firstFrameRendered && activity.renderedFrames.get() <= 0) {
                                    Log.w("PlayerActivity",
                                            "\ud83d\udeab Sin imagen tras 35s (estado=" + player.getPlaybackState()
                                            + ") \u2014 aviso de canal no reproducible");
                                    activity.showUnplayableNotice();
                                }
                            } else {
                                // Outside recovery, the delay is the time left until 25 s, with a
                                // 1 s floor. Example: sinceStart 10,000 gives 15,000 ms, and
                                // sinceStart 24,500 gives 1,000 ms instead of 500.
                                long delay;
                                if (recovering) {
                                    delay = activity.recoveryCheckDelayMs;
                                } else {
                                    long remaining = 25000L - sinceStart;
                                    delay = 1000L;
                                    if (remaining >= 1000L) {
                                        delay = remaining;
                                    }
                                }
                                // The same noPictureCheck runnable is reposted, so the check keeps
                                // repeating until it reaches the threshold branch or a guard
                                // condition fails.
                                activity.mainHandler.postDelayed(activity.noPictureCheck, delay);
                            }
                        }
                    }
                    return;
                }
        }
    }
}
