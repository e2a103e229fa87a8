/*
 * Links a TextureView's SurfaceTexture lifecycle to the owning NativeVideoPlayerMobile's ExoPlayer
 * and records frame activity on that owner. When a texture becomes available, it is wrapped in a
 * Surface and given to mediaPlayer unless the owner is detached. On destroy, the video surface is
 * cleared and the TextureView may release the texture. Each frame update writes three owner fields
 * that other owner code can read.
 */
package app.channels;

import com.velvino.app.NativeVideoPlayerMobile;

public final class NativeVideoMobileTextureListener implements android.view.TextureView.SurfaceTextureListener {
    public final NativeVideoPlayerMobile owner;

    public NativeVideoMobileTextureListener(NativeVideoPlayerMobile nativeVideoPlayerMobile) {
        this.owner = nativeVideoPlayerMobile;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
        android.util.Log.d("NativeVideoPlayerMobile", "🎨 TextureView available");
        NativeVideoPlayerMobile nativeVideoPlayerMobile = this.owner;
        // Only isDetached is checked here. A released owner still gets the new surface if
        // mediaPlayer is non-null.
        if (nativeVideoPlayerMobile.isDetached) {
            return;
        }
        androidx.media3.exoplayer.ExoPlayer player = nativeVideoPlayerMobile.mediaPlayer;
        if (player != null) {
            // A new Surface is built on every availability callback and is not kept in a field by
            // this class.
            player.setVideoSurface(new android.view.Surface(surface));
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        android.util.Log.d("NativeVideoPlayerMobile", "🗑️ TextureView destroyed");
        androidx.media3.exoplayer.ExoPlayer player = this.owner.mediaPlayer;
        if (player != null) {
            // setVideoSurface(null) runs before returning true, which tells TextureView the SurfaceTexture may
            // be released.
            player.setVideoSurface(null);
        }
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
        // Wall-clock time is stored, so any reader of lastReadyTime must compare it with
        // System.currentTimeMillis, not with uptime.
        long frameTimeMs = System.currentTimeMillis();
        NativeVideoPlayerMobile nativeVideoPlayerMobile = this.owner;
        nativeVideoPlayerMobile.lastReadyTime = frameTimeMs;
        nativeVideoPlayerMobile.firstFrameRendered = true;
        // Zeroing stallCounter on every frame means a count built up elsewhere only keeps growing
        // while frames stop arriving.
        nativeVideoPlayerMobile.stallCounter = 0;
    }
}
