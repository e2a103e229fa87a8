/*
 * Runs on the player activity either to set up the player's control overlay or to do one tick of
 * the HLS token watch, depending on mode. Mode 0 looks up each control under playerView and skips
 * any lookup that returns null. It then shows, hides or wires each control according to isLiveTv,
 * contentType and the channel and episode lists. Any other mode checks tokenWatchArmed, then uses
 * the player's buffered duration, the time since lastSuccessfulRequestMs and the playback state to
 * cancel the watch, re-post tokenWatchTask after 500 ms, or disarm it and call tryRecover. Every
 * read of playerView throws if that property was never set.
 */
package app.channels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.bumptech.glide.Glide;

import com.velvino.app.CustomTimeBar;
import com.velvino.app.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PlayerUiUpdater implements Runnable {
    /**
     * A value of 0 selects control setup; every other value selects a token-watch tick.
     */
    public final int mode;
    public final PlayerActivity activity;

    public PlayerUiUpdater(int mode, PlayerActivity playerActivity) {
        this.mode = mode;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        int episodesVisibility;
        switch (mode) {
            case 0:
                PlayerActivity playerActivity = this.activity;
                // Live TV hides the title block entirely, while other content shows mediaTitle in
                // the title text view.
                if (playerActivity.isLiveTv) {
                    View titleBlockRoot = playerActivity.playerView;
                    if (titleBlockRoot == null) {
                        // throwUninitializedPropertyAccessException always throws, so the throw
                        // null after it is never reached and only satisfies the compiler's flow
                        // analysis.
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    View titleBlock = titleBlockRoot.findViewById(2131362261);
                    if (titleBlock != null) {
                        // Visibility 8 is View.GONE, so the view also gives up its layout space;
                        // 0, used below, is View.VISIBLE.
                        titleBlock.setVisibility(8);
                    }
                } else {
                    View titleTextRoot = playerActivity.playerView;
                    if (titleTextRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    TextView titleText = (TextView) titleTextRoot.findViewById(2131362260);
                    if (titleText != null) {
                        String mediaTitle = playerActivity.mediaTitle;
                        // A null title becomes an empty string, so the text view is cleared rather
                        // than keeping an earlier title.
                        if (mediaTitle == null) {
                            mediaTitle = "";
                        }
                        titleText.setText(mediaTitle);
                    }
                }
                View timeBarRoot = playerActivity.playerView;
                if (timeBarRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                CustomTimeBar customTimeBar = (CustomTimeBar) timeBarRoot.findViewById(2131362004);
                if (customTimeBar != null) {
                    // The key-driven seek step is set to 30000 ms, that is 30 s. The log also
                    // reports whatever getSeekIncrement returns, for comparison.
                    customTimeBar.setKeyTimeIncrement(30000L);
                    Log.d("PlayerActivity", "CustomTimeBar configurado: DPAD seek = 30s, Button seek = " + customTimeBar.getSeekIncrement() + "ms");
                }
                View audioButtonRoot = playerActivity.playerView;
                if (audioButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton audioButton = (ImageButton) audioButtonRoot.findViewById(2131361890);
                if (audioButton != null) {
                    // Clicks on audioButton go to PlayerMenuClickListener in mode 0; mode 1 of the
                    // same class is attached to the multiscreen button further down.
                    audioButton.setOnClickListener(new PlayerMenuClickListener(0, playerActivity));
                }
                View subtitlesButtonRoot = playerActivity.playerView;
                if (subtitlesButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton subtitlesButton = (ImageButton) subtitlesButtonRoot.findViewById(2131361898);
                if (subtitlesButton != null) {
                    subtitlesButton.setOnClickListener(new SubtitleMenuClickListener(0, playerActivity));
                }
                View speedContainerRoot = playerActivity.playerView;
                if (speedContainerRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                FrameLayout speedContainer = (FrameLayout) speedContainerRoot.findViewById(2131361897);
                if (speedContainer != null) {
                    // Live TV hides the whole container. Otherwise only the inner speedButton gets
                    // a listener, and it is looked up inside the container rather than under
                    // playerView.
                    if (playerActivity.isLiveTv) {
                        speedContainer.setVisibility(8);
                    } else {
                        ImageButton speedButton = (ImageButton) speedContainer.findViewById(2131361896);
                        if (speedButton != null) {
                            speedButton.setOnClickListener(new ChannelListClickListener(0, playerActivity));
                        }
                    }
                }
                View aspectRatioButtonRoot = playerActivity.playerView;
                if (aspectRatioButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton aspectRatioButton = (ImageButton) aspectRatioButtonRoot.findViewById(2131361889);
                if (aspectRatioButton != null) {
                    // Both branches set visibility explicitly, so the result depends only on the
                    // current isLiveTv and not on any state from an earlier run.
                    if (playerActivity.isLiveTv) {
                        aspectRatioButton.setVisibility(8);
                    } else {
                        aspectRatioButton.setVisibility(0);
                        aspectRatioButton.setOnClickListener(new DialogClickListener(1, playerActivity));
                    }
                }
                View channelsButtonRoot = playerActivity.playerView;
                if (channelsButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton channelsButton = (ImageButton) channelsButtonRoot.findViewById(2131361891);
                if (channelsButton != null) {
                    // The button needs both live TV and a non-empty channelItems. Example: live TV
                    // with an empty channel list hides it, and non-live content hides it whatever
                    // the list holds.
                    if (playerActivity.isLiveTv && (!playerActivity.channelItems.isEmpty())) {
                        channelsButton.setVisibility(0);
                        channelsButton.setOnClickListener(new ToggleClickListener(1, playerActivity));
                        Log.d("PlayerActivity", "📺 Botón de Canales visible (Live TV)");
                    } else {
                        channelsButton.setVisibility(8);
                    }
                }
                View multiscreenButtonRoot = playerActivity.playerView;
                if (multiscreenButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton multiscreenButton = (ImageButton) multiscreenButtonRoot.findViewById(2131361894);
                if (multiscreenButton != null) {
                    // The multiscreen button is shown and wired only for live TV; in every other
                    // case it is hidden and gets no listener.
                    if (playerActivity.isLiveTv) {
                        multiscreenButton.setVisibility(0);
                        multiscreenButton.setOnClickListener(new PlayerMenuClickListener(1, playerActivity));
                    } else {
                        multiscreenButton.setVisibility(8);
                    }
                }
                View nextEpisodeLabelRoot = playerActivity.playerView;
                if (nextEpisodeLabelRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                TextView nextEpisodeLabel = (TextView) nextEpisodeLabelRoot.findViewById(2131362133);
                if (nextEpisodeLabel != null) {
                    // The label text comes from getLocalizedString, given a resource id and a key
                    // name.
                    nextEpisodeLabel.setText(playerActivity.getLocalizedString(2131886300, "next_episode"));
                }
                View nextEpisodeButtonRoot = playerActivity.playerView;
                if (nextEpisodeButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View nextEpisodeButton = nextEpisodeButtonRoot.findViewById(2131361895);
                if (nextEpisodeButton != null) {
                    nextEpisodeButton.setOnClickListener(new SubtitleMenuClickListener(1, playerActivity));
                }
                // This call sits outside any isLiveTv check, so it runs on every setup, after the
                // next-episode listener is attached.
                playerActivity.refreshNextEpisodeButton();
                View episodesLabelRoot = playerActivity.playerView;
                if (episodesLabelRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                TextView episodesLabel = (TextView) episodesLabelRoot.findViewById(2131361968);
                if (episodesLabel != null) {
                    episodesLabel.setText(playerActivity.getLocalizedString(2131886199, "episodes"));
                }
                View episodesButtonRoot = playerActivity.playerView;
                if (episodesButtonRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View episodesButton = episodesButtonRoot.findViewById(2131361893);
                if (episodesButton != null) {
                    // The button is visible only when the content is not live, contentType equals
                    // "series", and channelEpisodeItems is non-empty; true ^ isEmpty() is the same
                    // as !isEmpty(). Example: a series with an empty episode list gets 8. The
                    // listener is attached whatever the visibility.
                    if (!playerActivity.isLiveTv && Intrinsics.areEqual(playerActivity.contentType, "series") && (true ^ playerActivity.channelEpisodeItems.isEmpty())) {
                        episodesVisibility = 0;
                    } else {
                        episodesVisibility = 8;
                    }
                    episodesButton.setVisibility(episodesVisibility);
                    episodesButton.setOnClickListener(new ChannelListClickListener(1, playerActivity));
                }
                View progressRoot = playerActivity.playerView;
                if (progressRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                // This id matches the CustomTimeBar lookup above, so live TV hides the same time
                // bar whose seek step was just configured.
                View progressView = progressRoot.findViewById(2131362004);
                if (progressView != null) {
                    progressView.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                View positionRoot = playerActivity.playerView;
                if (positionRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View positionView = positionRoot.findViewById(2131362002);
                if (positionView != null) {
                    positionView.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                View durationRoot = playerActivity.playerView;
                if (durationRoot == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View durationView = durationRoot.findViewById(2131361981);
                if (durationView != null) {
                    durationView.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                // The rewind and fast-forward buttons are hidden only for live TV; this method
                // never sets them visible for other content.
                if (playerActivity.isLiveTv) {
                    View rewindRoot = playerActivity.playerView;
                    if (rewindRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    View rewindButton = rewindRoot.findViewById(2131362007);
                    if (rewindButton != null) {
                        rewindButton.setVisibility(8);
                    }
                    View fastForwardRoot = playerActivity.playerView;
                    if (fastForwardRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    View fastForwardButton = fastForwardRoot.findViewById(2131361985);
                    if (fastForwardButton != null) {
                        fastForwardButton.setVisibility(8);
                    }
                }
                // The logo loads only for non-live content, from a bundled asset path.
                if (!playerActivity.isLiveTv) {
                    View logoRoot = playerActivity.playerView;
                    if (logoRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    ImageView logoImage = (ImageView) logoRoot.findViewById(2131362259);
                    if (logoImage != null) {
                        // Glide with the application context ties the load to the application, not
                        // to this activity's lifecycle.
                        Glide.with(playerActivity.getApplicationContext())
                                .load("file:///android_asset/flutter_assets/assets/icon/logo_reproductor_nativo_opt.png")
                                .into(logoImage);
                        return;
                    }
                    return;
                }
                return;
            default:
                PlayerActivity watchingActivity = this.activity;
                // When the watch is not armed, the tick returns without re-posting, which ends the
                // polling.
                if (watchingActivity.tokenWatchArmed) {
                    Player player = watchingActivity.player;
                    // A null player, a finishing activity or an already resolved format sends
                    // control to the else branch, which stops the watch without recovery.
                    if (player != null && !watchingActivity.isFinishing() && !watchingActivity.formatResolved) {
                        // This is the buffered media ahead of the playback position, in
                        // milliseconds, and it drives all three outcomes below.
                        long bufferedMs = player.getTotalBufferedDuration();
                        // Treated as recovered when more than 20000 ms have passed since
                        // lastSuccessfulRequestMs and the buffer is above 10000 ms. Example: 25 s since
                        // the last success with 12000 ms buffered cancels the watch. The same 25 s
                        // with 6000 ms falls through and keeps polling.
                        if (SystemClock.elapsedRealtime() - watchingActivity.lastSuccessfulRequestMs > 20000L && bufferedMs > 10000L) {
                            Log.i("PlayerActivity", "🕰️ El HLS se recuperó solo — cambio a .ts cancelado");
                            watchingActivity.tokenWatchArmed = false;
                            // Removing callbacks drops any tick already queued, so nothing fires
                            // after the cancel.
                            watchingActivity.mainHandler.removeCallbacks(watchingActivity.tokenWatchTask);
                        } else if (bufferedMs >= 4000L && player.getPlaybackState() != 2) {
                            // Reached when the buffer is at least 4000 ms and the state is not buffering; the watch polls
                            // again in 500 ms.
                            watchingActivity.mainHandler.postDelayed(watchingActivity.tokenWatchTask, 500L);
                        } else {
                            // Reached when the buffer is below 4000 ms or the state is buffering. The watch
                            // is disarmed and queued ticks are removed before tryRecover runs, so
                            // no pending tick fires after the hand-off.
                            watchingActivity.tokenWatchArmed = false;
                            watchingActivity.mainHandler.removeCallbacks(watchingActivity.tokenWatchTask);
                            // Example: 15 s since the last success with 3000 ms buffered fails the
                            // elapsed-time test, and also fails the 4000 ms buffer test, so
                            // recovery runs here.
                            watchingActivity.tryRecover("Token HLS caducado (buffer agotado)", true);
                        }
                    } else {
                        // Disarming and removing the queued ticks keeps a stale tick from running
                        // once the player is gone or the format is known.
                        watchingActivity.tokenWatchArmed = false;
                        watchingActivity.mainHandler.removeCallbacks(watchingActivity.tokenWatchTask);
                    }
                    return;
                }
                return;
        }
    }
}
