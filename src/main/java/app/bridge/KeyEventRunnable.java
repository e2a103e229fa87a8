package app.bridge;

import android.app.Activity;
import android.view.KeyEvent;

import com.velvino.app.PlayerActivity;

/** Runnable posted by the remote-control channel; kind 8 delivers a key press. */
public final class KeyEventRunnable implements Runnable {
    public final Activity activity;
    public final int kind;
    public final int keyCode;

    public KeyEventRunnable(Activity activity, int kind, int keyCode) {
        this.activity = activity;
        this.kind = kind;
        this.keyCode = keyCode;
    }

    @Override
    public void run() {
        if (kind == 8) {
            // The key goes to the fullscreen player when it is in front, else to the activity.
            Activity receiver = PlayerActivity.activeInstance != null ? PlayerActivity.activeInstance : activity;
            receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
}
