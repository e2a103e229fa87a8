package app.channels;

import com.velvino.app.NativeVideoPlayerMobile;

/**
 * Passes the SurfaceView's surface to setVideoSurface of the owner's mediaPlayer, for the mobile player.
 */
public final class NativeVideoMobileSurfaceCallback implements android.view.SurfaceHolder.Callback {
    public final NativeVideoPlayerMobile owner;

    public NativeVideoMobileSurfaceCallback(NativeVideoPlayerMobile nativeVideoPlayerMobile) {
        this.owner = nativeVideoPlayerMobile;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(android.view.SurfaceHolder holder) {
        android.util.Log.d("NativeVideoPlayerMobile", "🎨 SurfaceView created");
        NativeVideoPlayerMobile nativeVideoPlayerMobile = this.owner;
        // Once the owner is released or detached, a new surface is not passed on. A null player is
        // skipped.
        if (nativeVideoPlayerMobile.isReleased || nativeVideoPlayerMobile.isDetached) {
            return;
        }
        androidx.media3.exoplayer.ExoPlayer player = nativeVideoPlayerMobile.mediaPlayer;
        if (player != null) {
            player.setVideoSurface(holder.getSurface());
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(android.view.SurfaceHolder holder) {
        // This only logs. The surface is not detached here, unlike in the mobile TextureView
        // listener.
        android.util.Log.d("NativeVideoPlayerMobile", "🗑️ SurfaceView destroyed");
    }
}
