package com.velvino.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import app.channels.HandoffTimeoutRunnable;

/**
 * Hand-off of a playing inline ExoPlayer to the fullscreen PlayerActivity (live TV only).
 *
 * The launcher calls prepare() before it looks for an inline player, handOff(...) parks the player
 * it detached, and PlayerActivity takes it with claim(url). A parked player nobody claims within
 * PARK_TIMEOUT_MS is released by HandoffTimeoutRunnable. clear() forgets the hand-off without
 * releasing anything (the player then belongs to whoever holds it).
 */
public final class PlayerHandoff {

    /** Where the handed-off player goes. */
    public enum Mode {
        FULLSCREEN
    }

    public static final long PARK_TIMEOUT_MS = 10_000L;

    private static final String TAG = "PlayerHandoff";

    private static ExoPlayer parkedPlayer;
    private static String parkedUrl;
    private static String parkedTitle;
    private static Mode parkedMode;

    private static Handler handler;
    private static final HandoffTimeoutRunnable timeoutTask = new HandoffTimeoutRunnable();

    private PlayerHandoff() {
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** A new fullscreen launch starts: a player parked by an earlier launch is released. */
    public static void prepare() {
        handler().removeCallbacks(timeoutTask);
        releaseParkedPlayer();
    }

    /** Parks a detached inline player for the fullscreen activity that is about to open. */
    public static void handOff(ExoPlayer player, String url, String title, Object retryConfig, Mode mode) {
        if (player == null) {
            return;
        }
        if (parkedPlayer != null && parkedPlayer != player) {
            releaseParkedPlayer();
        }
        parkedPlayer = player;
        parkedUrl = url;
        parkedTitle = title;
        parkedMode = mode;
        Log.i(TAG, "\ud83e\udd1d Player estacionado para " + mode + " (" + title + ")");
        handler().removeCallbacks(timeoutTask);
        handler().postDelayed(timeoutTask, PARK_TIMEOUT_MS);
    }

    /**
     * Takes the parked player when it plays the same url. Returns null when nothing is parked or
     * the url differs (the caller then builds its own player).
     */
    public static ExoPlayer claim(String url) {
        ExoPlayer player = parkedPlayer;
        if (player == null || url == null || !url.equals(parkedUrl) || parkedMode != Mode.FULLSCREEN) {
            return null;
        }
        handler().removeCallbacks(timeoutTask);
        parkedPlayer = null;
        Log.i(TAG, "\u2705 Player reclamado (" + parkedTitle + ")");
        return player;
    }

    /** Releases the parked player, if any is still parked. */
    public static void releaseParkedPlayer() {
        ExoPlayer player = parkedPlayer;
        parkedPlayer = null;
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                Log.w(TAG, "releaseParkedPlayer: " + e.getMessage());
            }
        }
        parkedUrl = null;
        parkedTitle = null;
        parkedMode = null;
    }

    /** Forgets the hand-off without releasing any player. */
    public static void clear() {
        handler().removeCallbacks(timeoutTask);
        parkedPlayer = null;
        parkedUrl = null;
        parkedTitle = null;
        parkedMode = null;
    }
}
