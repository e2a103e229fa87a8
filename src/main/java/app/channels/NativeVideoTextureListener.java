/*
 * Links a TextureView's SurfaceTexture lifecycle to the owning NativeVideoPlayer's Player and
 * records frame activity on that owner. When a texture becomes available, it is wrapped in a
 * Surface and given to mediaPlayer unless the owner is disposed. On destroy, the video surface is
 * cleared and the TextureView may release the texture. Each frame update stamps lastFrameMs, sets
 * firstFrameSeen and resets stallCounter.
 */
package app.channels;

import com.velvino.app.NativeVideoPlayer;

public final class NativeVideoTextureListener implements android.view.TextureView.SurfaceTextureListener {
    public final NativeVideoPlayer owner;

    public NativeVideoTextureListener(NativeVideoPlayer nativeVideoPlayer) {
        this.owner = nativeVideoPlayer;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
        android.util.Log.d("NativeVideoPlayer", "🎨 TextureView available");
        NativeVideoPlayer nativeVideoPlayer = this.owner;
        // Only isDisposed is checked here. A released owner still gets the new surface if
        // mediaPlayer is non-null.
        if (nativeVideoPlayer.isDisposed) {
            return;
        }
        androidx.media3.common.Player player = nativeVideoPlayer.mediaPlayer;
        if (player != null) {
            // A new Surface is built on every availability callback and is not kept in a field by
            // this class.
            player.setVideoSurface(new android.view.Surface(surface));
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        android.util.Log.d("NativeVideoPlayer", "🗑️ TextureView destroyed");
        androidx.media3.common.Player player = this.owner.mediaPlayer;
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
        // Wall-clock time is stored, so any reader of lastFrameMs must compare it with
        // System.currentTimeMillis, not with uptime.
        long frameTimeMs = System.currentTimeMillis();
        NativeVideoPlayer nativeVideoPlayer = this.owner;
        nativeVideoPlayer.lastFrameMs = frameTimeMs;
        nativeVideoPlayer.firstFrameSeen = true;
        // Zeroing stallCounter on every frame means a count built up elsewhere only keeps growing
        // while frames stop arriving.
        nativeVideoPlayer.stallCounter = 0;
    }
}
