package app.channels;

import com.velvino.app.NativeVideoPlayer;

/**
 * Passes the SurfaceView's surface to setVideoSurface of the owner's mediaPlayer.
 */
public final class NativeVideoSurfaceCallback implements android.view.SurfaceHolder.Callback {
    public final NativeVideoPlayer owner;

    public NativeVideoSurfaceCallback(NativeVideoPlayer nativeVideoPlayer) {
        this.owner = nativeVideoPlayer;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(android.view.SurfaceHolder holder) {
        android.util.Log.d("NativeVideoPlayer", "🎨 SurfaceView created");
        NativeVideoPlayer nativeVideoPlayer = this.owner;
        // Once the owner is released or disposed, a new surface is not passed on. A null player is
        // skipped as well.
        if (nativeVideoPlayer.isReleased || nativeVideoPlayer.isDisposed) {
            return;
        }
        androidx.media3.common.Player player = nativeVideoPlayer.mediaPlayer;
        if (player != null) {
            player.setVideoSurface(holder.getSurface());
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(android.view.SurfaceHolder holder) {
        // This only logs. The surface is not detached here, unlike in the TextureView listener.
        android.util.Log.d("NativeVideoPlayer", "🗑️ SurfaceView destroyed");
    }
}
