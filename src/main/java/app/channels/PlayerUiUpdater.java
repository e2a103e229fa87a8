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

/**
 * Main-thread UI work. Mode 0 sets up player controls for live TV or on-demand content. Any other
 * mode runs one tick of the HLS token watch.
 */
public final class PlayerUiUpdater implements Runnable {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerUiUpdater(int i, PlayerActivity playerActivity) {
        this.mode = i;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        // Visibility values below are View.VISIBLE (0) and View.GONE (8).
        int i;
        switch (mode) {
            case 0:
                PlayerActivity playerActivity = this.activity;
                // Live TV hides this view. Other content shows mediaTitle, with null shown as an
                // empty string.
                if (playerActivity.isLiveTv) {
                    View view = playerActivity.playerView;
                    // A null playerView ends the run with an exception here, leaving every later
                    // control unconfigured. The same check repeats before each lookup.
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    // Any findViewById result may be null; a missing view is skipped, not treated
                    // as an error.
                    View findViewById = view.findViewById(2131362261);
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                } else {
                    View view2 = playerActivity.playerView;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    TextView textView = (TextView) view2.findViewById(2131362260);
                    if (textView != null) {
                        String str = playerActivity.mediaTitle;
                        if (str == null) {
                            str = "";
                        }
                        textView.setText(str);
                    }
                }
                View view3 = playerActivity.playerView;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                CustomTimeBar customTimeBar = (CustomTimeBar) view3.findViewById(2131362004);
                if (customTimeBar != null) {
                    // Key (DPAD) seeks step 30000 ms, which is 30 s. The button seek step is left
                    // to the time bar and only logged.
                    customTimeBar.setKeyTimeIncrement(30000L);
                    Log.d("PlayerActivity", "CustomTimeBar configurado: DPAD seek = 30s, Button seek = " + customTimeBar.getSeekIncrement() + "ms");
                }
                View view4 = playerActivity.playerView;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton imageButton = (ImageButton) view4.findViewById(2131361890);
                if (imageButton != null) {
                    imageButton.setOnClickListener(new PlayerMenuClickListener(0, playerActivity));
                }
                View view5 = playerActivity.playerView;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton imageButton2 = (ImageButton) view5.findViewById(2131361898);
                if (imageButton2 != null) {
                    imageButton2.setOnClickListener(new SubtitleMenuClickListener(0, playerActivity));
                }
                View view6 = playerActivity.playerView;
                if (view6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                FrameLayout frameLayout = (FrameLayout) view6.findViewById(2131361897);
                if (frameLayout != null) {
                    // For live TV the whole frame is hidden, so its inner button gets no listener.
                    if (playerActivity.isLiveTv) {
                        frameLayout.setVisibility(8);
                    } else {
                        ImageButton imageButton3 = (ImageButton) frameLayout.findViewById(2131361896);
                        if (imageButton3 != null) {
                            imageButton3.setOnClickListener(new ChannelListClickListener(0, playerActivity));
                        }
                    }
                }
                View view7 = playerActivity.playerView;
                if (view7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton imageButton4 = (ImageButton) view7.findViewById(2131361889);
                if (imageButton4 != null) {
                    // Hidden for live TV; for other content it is shown and given a listener.
                    if (playerActivity.isLiveTv) {
                        imageButton4.setVisibility(8);
                    } else {
                        imageButton4.setVisibility(0);
                        imageButton4.setOnClickListener(new DialogClickListener(1, playerActivity));
                    }
                }
                View view8 = playerActivity.playerView;
                if (view8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton imageButton5 = (ImageButton) view8.findViewById(2131361891);
                if (imageButton5 != null) {
                    // The channels button needs both live TV and a non-empty channelItems. An
                    // empty list hides it even in live mode.
                    if (playerActivity.isLiveTv && (!playerActivity.channelItems.isEmpty())) {
                        imageButton5.setVisibility(0);
                        imageButton5.setOnClickListener(new ToggleClickListener(1, playerActivity));
                        Log.d("PlayerActivity", "📺 Botón de Canales visible (Live TV)");
                    } else {
                        imageButton5.setVisibility(8);
                    }
                }
                View view9 = playerActivity.playerView;
                if (view9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                ImageButton imageButton6 = (ImageButton) view9.findViewById(2131361894);
                if (imageButton6 != null) {
                    // Opposite rule to the frame above: this button is visible only for live TV.
                    if (playerActivity.isLiveTv) {
                        imageButton6.setVisibility(0);
                        imageButton6.setOnClickListener(new PlayerMenuClickListener(1, playerActivity));
                    } else {
                        imageButton6.setVisibility(8);
                    }
                }
                View view10 = playerActivity.playerView;
                if (view10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                TextView textView2 = (TextView) view10.findViewById(2131362133);
                if (textView2 != null) {
                    textView2.setText(playerActivity.getLocalizedString(2131886300, "next_episode"));
                }
                View view11 = playerActivity.playerView;
                if (view11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View findViewById2 = view11.findViewById(2131361895);
                if (findViewById2 != null) {
                    findViewById2.setOnClickListener(new SubtitleMenuClickListener(1, playerActivity));
                }
                // Called after the next-episode label and its click listener are in place.
                playerActivity.refreshNextEpisodeButton();
                View view12 = playerActivity.playerView;
                if (view12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                TextView textView3 = (TextView) view12.findViewById(2131361968);
                if (textView3 != null) {
                    textView3.setText(playerActivity.getLocalizedString(2131886199, "episodes"));
                }
                View view13 = playerActivity.playerView;
                if (view13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View findViewById3 = view13.findViewById(2131361893);
                if (findViewById3 != null) {
                    // The episodes control is visible only for non-live content whose contentType
                    // is "series" and whose channelEpisodeItems is not empty. Its listener is
                    // attached even while it is hidden.
                    if (!playerActivity.isLiveTv && Intrinsics.areEqual(playerActivity.contentType, "series") && (true ^ playerActivity.channelEpisodeItems.isEmpty())) {
                        i = 0;
                    } else {
                        i = 8;
                    }
                    findViewById3.setVisibility(i);
                    findViewById3.setOnClickListener(new ChannelListClickListener(1, playerActivity));
                }
                View view14 = playerActivity.playerView;
                if (view14 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                // These three views are shown for on-demand content and hidden for live TV.
                View findViewById4 = view14.findViewById(2131362004);
                if (findViewById4 != null) {
                    findViewById4.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                View view15 = playerActivity.playerView;
                if (view15 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View findViewById5 = view15.findViewById(2131362002);
                if (findViewById5 != null) {
                    findViewById5.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                View view16 = playerActivity.playerView;
                if (view16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerView");
                    throw null;
                }
                View findViewById6 = view16.findViewById(2131361981);
                if (findViewById6 != null) {
                    findViewById6.setVisibility(playerActivity.isLiveTv ? 8 : 0);
                }
                // These two are only ever hidden here. For on-demand content their visibility
                // stays whatever it was before.
                if (playerActivity.isLiveTv) {
                    View view17 = playerActivity.playerView;
                    if (view17 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    View findViewById7 = view17.findViewById(2131362007);
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    View view18 = playerActivity.playerView;
                    if (view18 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    View findViewById8 = view18.findViewById(2131361985);
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                }
                // Only on-demand content loads the bundled logo asset into this image through
                // Glide. The application context keeps the request off the activity lifecycle.
                if (!playerActivity.isLiveTv) {
                    View view19 = playerActivity.playerView;
                    if (view19 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("playerView");
                        throw null;
                    }
                    ImageView imageView = (ImageView) view19.findViewById(2131362259);
                    if (imageView != null) {
                        Glide.with(playerActivity.getApplicationContext())
                                .load("file:///android_asset/flutter_assets/assets/icon/logo_reproductor_nativo_opt.png")
                                .into(imageView);
                        return;
                    }
                    return;
                }
                return;
            default:
                PlayerActivity playerActivity2 = this.activity;
                // A tick does nothing unless tokenWatchArmed is set.
                if (playerActivity2.tokenWatchArmed) {
                    Player f_2Var = playerActivity2.player;
                    // Disarms without any hand-off when player is null, the activity is finishing,
                    // or formatResolved is set.
                    if (f_2Var != null && !playerActivity2.isFinishing() && !playerActivity2.formatResolved) {
                        long p = f_2Var.getTotalBufferedDuration();
                        // Treated as recovered when more than 20000 ms have passed since
                        // lastSuccessfulRequestMs and the buffer is above 10000 ms. Example: 25 s since
                        // the last success with 12000 ms buffered cancels the watch. The same 25 s
                        // with 6000 ms falls through and keeps polling.
                        if (SystemClock.elapsedRealtime() - playerActivity2.lastSuccessfulRequestMs > 20000L && p > 10000L) {
                            Log.i("PlayerActivity", "🕰️ El HLS se recuperó solo — cambio a .ts cancelado");
                            playerActivity2.tokenWatchArmed = false;
                            playerActivity2.mainHandler.removeCallbacks(playerActivity2.tokenWatchTask);
                        } else if (p >= 4000L && f_2Var.getPlaybackState() != 2) {
                            // Reached when the buffer is at least 4000 ms and the state is not buffering; the watch polls
                            // again in 500 ms.
                            playerActivity2.mainHandler.postDelayed(playerActivity2.tokenWatchTask, 500L);
                        } else {
                            // Reached when the buffer is below 4000 ms or the state is buffering. The watch
                            // is disarmed and queued ticks are removed before tryRecover runs, so
                            // no pending tick fires after the hand-off.
                            playerActivity2.tokenWatchArmed = false;
                            playerActivity2.mainHandler.removeCallbacks(playerActivity2.tokenWatchTask);
                            playerActivity2.tryRecover("Token HLS caducado (buffer agotado)", true);
                        }
                    } else {
                        playerActivity2.tokenWatchArmed = false;
                        playerActivity2.mainHandler.removeCallbacks(playerActivity2.tokenWatchTask);
                    }
                    return;
                }
                return;
        }
    }
}
