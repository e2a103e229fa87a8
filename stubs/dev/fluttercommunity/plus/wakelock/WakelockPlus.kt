// Stand-in for the wakelock_plus Flutter plugin (dev.fluttercommunity.plus.wakelock), whose Android
// code no registry serves: keeps the screen on through the activity window's FLAG_KEEP_SCREEN_ON.
package dev.fluttercommunity.plus.wakelock

import android.app.Activity
import android.view.WindowManager

class WakelockPlus : WakelockPlusApi {
    var activity: Activity? = null

    override fun toggle(msg: ToggleMessage) {
        val activity = this.activity ?: throw FlutterError(
            "NoActivityException", "wakelock requires a foreground activity", null
        )
        if (msg.enable == true) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
