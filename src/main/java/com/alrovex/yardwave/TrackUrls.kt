package com.alrovex.yardwave

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Stable track identifiers + a cache of the live (expiring) playback URLs.
 *
 * Intents carry a STABLE id (yardwave://track/{id}); the live URL is
 * re-resolved from the API when the cached one is missing or close to expiry.
 */
object TrackUrls {

    const val SCHEME = "yardwave"
    private const val API_BASE = "https://yardwave-api.example"

    /** Re-mint a URL this close to expiry. */
    private const val MIN_LEFT_SECS = 600

    private val urls = ConcurrentHashMap<String, String>()

    /**
     * Encoding keeps slashes in an id inside one path segment, and idFrom() gets it back decoded.
     */
    fun uriFor(id: String): Uri = Uri.parse("$SCHEME://track/${Uri.encode(id)}")

    /** Null when the Uri is not a yardwave:// id link. */
    fun idFrom(uri: Uri): String? =
        if (uri.scheme == SCHEME) uri.lastPathSegment else null

    /** Cache a URL for a track id; blank ids or URLs are ignored. */
    fun remember(id: String, url: String) {
        if (id.isNotBlank() && url.isNotBlank()) urls[id] = url
    }

    /** Drop the cached URL for a track id. */
    fun forget(id: String) { urls.remove(id) }

    /** Best URL for a track id: cached when fresh, otherwise freshly minted, otherwise stale. */
    fun resolve(id: String): String? {
        val cached = urls[id]
        // A cached URL is used only with more than 600 seconds left. For example, exp 900 seconds
        // away keeps it, while 500 seconds away fetches a new one.
        if (cached != null && secondsLeft(cached) > MIN_LEFT_SECS) return cached
        // If the fetch fails, the stale cached URL is returned even if it has expired, or null
        // when nothing was cached.
        return fetchFresh(id)?.also { urls[id] = it } ?: cached
    }

    /** Seconds until the presigned URL expires, read from its `exp` param (0 when unreadable). */
    private fun secondsLeft(url: String): Long {
        return try {
            // A missing exp gives 0 minus the current time, which is negative, so a new URL is
            // always fetched.
            val exp = Uri.parse(url).getQueryParameter("exp")?.toLong() ?: 0L
            exp - System.currentTimeMillis() / 1000
        } catch (_: Exception) { 0L }
    }

    private fun fetchFresh(id: String): String? {
        // Without a token, no request is made.
        val token = YardwaveAuth.token ?: return null
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("${System.getProperty("yardwave.api.base", API_BASE)}/api/tracks/${Uri.encode(id)}/stream-url")
                .openConnection() as HttpURLConnection).apply {
                // This is a blocking call of up to about 10 seconds each to connect and read, so
                // it must run off the main thread.
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) { conn.disconnect(); return null }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body).optString("url").ifBlank { null }.also { conn.disconnect() }
        } catch (_: Exception) {
            conn?.disconnect()
            null
        }
    }
}
