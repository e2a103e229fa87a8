// Stand-in for the video_player_android Flutter plugin (not the real plugin): create() opens an
// ExoPlayer on the given uri and returns its id.
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

public class VideoPlayerPlugin {
    private final Context context;
    private final LongSparseArray<ExoPlayer> players = new LongSparseArray<>();
    private long nextId = 0;

    public VideoPlayerPlugin(Context context) {
        this.context = context;
    }

    /** The Flutter asset key of an asset, as the engine's FlutterLoader names it. */
    public String getLookupKeyForAsset(String asset, String packageName) {
        return packageName == null ? "flutter_assets/" + asset
                : "flutter_assets/packages/" + packageName + "/" + asset;
    }

    public Long create(Messages.CreateMessage arg) {
        if (arg.uri == null) {
            throw new Messages.FlutterError("input_error", "A uri is required", null);
        }
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaItem(MediaItem.fromUri(arg.uri));
        player.prepare();
        long id = nextId++;
        players.put(id, player);
        return id;
    }

    public void dispose(Long playerId) {
        ExoPlayer player = players.get(playerId);
        if (player == null) {
            throw new Messages.FlutterError("no_player", "No player with id " + playerId, null);
        }
        players.remove(playerId);
        player.release();
    }
    /** The open players by id. */
    public LongSparseArray<ExoPlayer> getVideoPlayers() {
        return players;
    }
}
