/*
 * Switches playback to a new URL from a Runnable that captured the activity, URL and start
 * position. When run, it records the URL as currentStreamUrl, then sets the media item at that
 * position, prepares the player and starts playback, in that order.
 */
package app.channels;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.velvino.app.PlayerActivity;

import app.player.bridge.Logs;

public final class NextEpisodeRunnable implements Runnable {

    public final PlayerActivity activity;
    public final String url;

    public final long positionMs;

    public NextEpisodeRunnable(PlayerActivity activity, String url, long positionMs) {
        this.activity = activity;
        this.url = url;

        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        PlayerActivity activity = this.activity;
        String url = this.url;

        long positionMs = this.positionMs;

        // Carga el siguiente episodio en la posición indicada y arranca la reproducción.
        activity.currentStreamUrl = url;
        // The player field is read again before each step and that step is skipped when it is
        // null. currentStreamUrl is still updated when there is no player.
        Player playerToLoad = activity.player;
        if (playerToLoad != null) playerToLoad.setMediaItem(MediaItem.fromUri(url), positionMs);
        Player playerToPrepare = activity.player;
        if (playerToPrepare != null) playerToPrepare.prepare();
        Player playerToStart = activity.player;
        if (playerToStart != null) playerToStart.setPlayWhenReady(true);
        // The URL is passed through Logs.maskUrl before it is logged.
        Log.i(PlayerActivity.class.getSimpleName(), "✅ AUTOPLAY: Siguiente episodio cargado con URL: " + Logs.maskUrl(url));
    }
}
