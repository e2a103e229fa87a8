/*
 * Hides the player's top overlay when the EPG server answers non-2xx.
 */
package com.velvino.app

internal fun overlayHideCoroutine(activity: PlayerActivity) {
    activity.hideTopOverlay()
}
