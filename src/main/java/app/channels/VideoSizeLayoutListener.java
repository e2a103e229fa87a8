/*
 * Layout listener tied to one NativeVideoPlayer: when the view's size changes it reads the current
 * video size from the player's mediaPlayer and passes ratio, width and height to applyVideoSize.
 */
package app.channels;

import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.velvino.app.NativeVideoPlayer;

/** Vuelve a aplicar el tamaño del video cuando cambian las dimensiones de la vista. */
public final class VideoSizeLayoutListener implements View.OnLayoutChangeListener {
    public final NativeVideoPlayer playerView;

    public VideoSizeLayoutListener(NativeVideoPlayer playerView) {
        this.playerView = playerView;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int oldWidth = oldRight - oldLeft;
        int oldHeight = oldBottom - oldTop;
        // Only a size change counts; a move that keeps width and height, e.g. 0..1920 shifted to
        // 100..2020, does nothing.
        if (right - left != oldWidth || bottom - top != oldHeight) {
            NativeVideoPlayer playerView = this.playerView;
            Player player = playerView.mediaPlayer;
            VideoSize size = player != null ? player.getVideoSize() : null;
            // No player, or a video whose size is still zero, skips the call.
            if (size != null && size.width > 0 && size.height > 0) {
                playerView.applyVideoSize(size.pixelWidthHeightRatio, size.width, size.height);
            }
        }
    }

}
