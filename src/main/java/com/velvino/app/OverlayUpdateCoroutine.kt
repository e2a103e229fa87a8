/*
 * Fills the player's EPG overlay on the main thread with the current and next program. Each block
 * shows only when its program is non-null, and the whole overlay is hidden when both are null. It
 * hides the no-EPG view as soon as at least one program exists, and formats start and end epoch
 * milliseconds as local HH:mm, for example 20:00–21:30.
 */
package com.velvino.app

import android.view.View

import java.util.Date

internal fun overlayUpdateCoroutine(
    activity: PlayerActivity,
    nowProgram: PlayerActivity.EpgProgram?,
    nextProgram: PlayerActivity.EpgProgram?
) {
    // Nothing to show, so the overlay is hidden instead of leaving both blocks empty.
    if (nowProgram == null && nextProgram == null) {
        activity.hideTopOverlay()
        return
    }
    // A new formatter per call, in the device locale and default time zone.
    val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
    activity.noEpgView?.visibility = View.GONE
    if (nowProgram != null) {
        activity.epgNowTimeView?.text =
            "${fmt.format(Date(nowProgram.start))}–${fmt.format(Date(nowProgram.end))}"
        activity.epgNowTitleView?.text = nowProgram.title
        activity.epgNowBlock?.visibility = View.VISIBLE
    } else activity.epgNowBlock?.visibility = View.GONE
    if (nextProgram != null) {
        activity.epgNextTimeView?.text =
            "${fmt.format(Date(nextProgram.start))}–${fmt.format(Date(nextProgram.end))}"
        activity.epgNextTitleView?.text = nextProgram.title
        activity.epgNextBlock?.visibility = View.VISIBLE
    } else activity.epgNextBlock?.visibility = View.GONE
}
