/*
 * Hides the player's top overlay when the EPG fetch throws.
 */
package com.velvino.app

internal fun overlayErrorCoroutine(activity: PlayerActivity) {
    activity.hideTopOverlay()
}
