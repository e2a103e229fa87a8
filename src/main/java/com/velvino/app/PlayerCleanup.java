/*
 * Releases every player in tvPlayers and mobilePlayers, then the active fullscreen PlayerActivity,
 * then PlayerHandoff's parked player.
 */
package com.velvino.app;

import kotlin.collections.CollectionsKt;

/** Releases every inline and fullscreen player before the process ends. */
public final class PlayerCleanup {
    private PlayerCleanup() {
    }

    public static void releaseAll() {
        // Iterates a toList copy rather than the live collection while players are released.
        for (Object player : CollectionsKt.toList(MainActivity.tvPlayers)) {
            ((NativeVideoPlayer) player).releasePlayer();
        }
        for (Object player : CollectionsKt.toList(MainActivity.mobilePlayers)) {
            ((NativeVideoPlayerMobile) player).releasePlayer();
        }
        // Read once, so the null check and the call use the same instance.
        PlayerActivity fullscreen = PlayerActivity.activeInstance;
        if (fullscreen != null) {
            fullscreen.releasePlayer();
        }
        PlayerHandoff.releaseParkedPlayer();
    }
}
