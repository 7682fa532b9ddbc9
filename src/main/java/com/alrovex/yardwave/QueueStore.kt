package com.alrovex.yardwave

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the live playback queue so that after a restart:
 *  - the same songs are remembered (not just the bare index)
 *  - they stay in the SAME ORDER (incl. shuffle)
 *  - the current index and playback POSITION are restored.
 *
 * Plain JSON in SharedPreferences (no extra library).
 */
object QueueStore {

    private const val PREFS = "yardwave_queue"
    private const val KEY_ITEMS = "items"
    private const val KEY_INDEX = "index"
    private const val KEY_POS = "position_ms"

    data class Track(
        val id: String,
        val title: String,
        val artist: String,
        val url: String,
        val mood: String? = null
    )

    data class Saved(val items: List<Track>, val index: Int, val positionMs: Long)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Save the whole ORDERED queue + the index of the song playing. Position resets to 0. */
    fun saveQueue(ctx: Context, tracks: List<Track>, index: Int) {
        val arr = JSONArray()
        tracks.forEach {
            // A null mood is stored as an empty string, and load() turns blank back into null.
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("artist", it.artist)
                    .put("url", it.url)
                    .put("mood", it.mood ?: "")
            )
        }
        /**
         * The queue is saved with position 0, because any old position belonged to the previous
         * queue. apply() writes to disk in the background.
         */
        prefs(ctx).edit()
            .putString(KEY_ITEMS, arr.toString())
            .putInt(KEY_INDEX, index)
            .putLong(KEY_POS, 0L)
            .apply()
    }

    /** Update only index + position; negative values are stored as 0. */
    fun save(ctx: Context, index: Int, positionMs: Long) {
        // Only the index and position change here, so the saved track list stays as it is.
        prefs(ctx).edit()
            .putInt(KEY_INDEX, if (index < 0) 0 else index)
            .putLong(KEY_POS, if (positionMs > 0) positionMs else 0L)
            .apply()
    }

    /** Null when nothing was saved or the stored JSON can't be read; tracks without a URL are dropped. */
    fun load(ctx: Context): Saved? {
        // If no list was ever saved, this returns null even when an index or position exists.
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return null
        return try {
            val arr = JSONArray(raw)
            val items = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Track(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    artist = o.optString("artist", "ARTIL WAVE"),
                    url = o.optString("url"),
                    mood = o.optString("mood").ifBlank { null }
                )
            }.filter { it.url.isNotBlank() }
            Saved(items, prefs(ctx).getInt(KEY_INDEX, 0), prefs(ctx).getLong(KEY_POS, 0L))
        } catch (e: Exception) {
            // One unreadable element makes the whole load return null.
            null
        }
    }

    /**
     * This removes every key in this preferences file: items, index and position.
     */
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
