/*
 * Timer task that logs a warning and releases the player held by PlayerHandoff when nothing has
 * claimed it by the time it runs.
 */
package app.channels;

import android.util.Log;

import com.velvino.app.PlayerHandoff;

/** Safety-timeout release of the parked player reservation. */
public final class HandoffTimeoutRunnable implements Runnable {
    @Override public final void run() {
        Log.w("PlayerHandoff", "\u23f1\ufe0f Nadie reclam\u00f3 el player estacionado \u2014 liberando");
        PlayerHandoff.releaseParkedPlayer();
    }
}
