/*
 * Fetches an EPG document over HTTP with 4-second connect and read timeouts, and parses it into
 * the current and next program. It then hands the result to the overlay functions on the main
 * thread. The request blocks the caller's thread, so it has to run on a background dispatcher. A
 * non-2xx answer hides the overlay, and an exception takes the error path.
 */
package com.velvino.app

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun epgFetchCoroutine(url: String, activity: PlayerActivity) {
    var conn: HttpURLConnection? = null
    try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout    = 4000
            requestMethod  = "GET"
        }
        // Reading the response code opens the connection; connection failures and timeouts throw
        // here and end up in the catch.
        val responseCode = conn.responseCode
        if (responseCode !in 200..299) {
            Log.w("PlayerActivity", "EPG HTTP $responseCode")
            withContext(Dispatchers.Main) { overlayHideCoroutine(activity) }
            return
        }
        // Reads the whole body into memory before parsing.
        val xml = conn.inputStream.bufferedReader().use { it.readText() }
        val (nowProgram, nextProgram) = PlayerActivity.parseEpgPrograms(activity, xml)
        // View changes must happen on the main thread, hence the switch.
        withContext(Dispatchers.Main) { overlayUpdateCoroutine(activity, nowProgram, nextProgram) }
    } catch (e: Exception) {
        Log.e("PlayerActivity", "EPG error: ${e.message}")
        withContext(Dispatchers.Main) { overlayErrorCoroutine(activity) }
    } finally {
        // Closes the socket on every outcome, the error answers and failures included.
        conn?.disconnect()
    }
}
