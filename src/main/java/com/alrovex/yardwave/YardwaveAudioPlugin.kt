/*
 * Bridges a web page to a Media3 playback service: load() connects a MediaController
 * asynchronously, and each plugin method either rejects or posts its controller command to the
 * main looper. setQueue validates the JSON tracks, saves them through QueueStore and loads them
 * into the player, paused. A Player.Listener turns track changes, play-state changes and errors
 * into "trackChanged", "playbackState" and "playbackError" events. While playing, a self-reposting
 * runnable emits "position" once a second. The controller, its future and the progress flag are
 * shared by these paths, and handleOnDestroy clears them.
 */
package com.alrovex.yardwave

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

@CapacitorPlugin(name = "YardwaveAudio")
class YardwaveAudioPlugin : Plugin() {
	/**
	 * Stays null until the future resolves, or for good if connecting fails; withController and
	 * isAvailable both key off it.
	 */
	private var controller: MediaController? = null
	private var controllerFuture: ListenableFuture<MediaController>? = null
	private val main = Handler(Looper.getMainLooper())
	/**
	 * True while a progressTick chain is scheduled, so only one chain runs at a time.
	 */
	private var progressPosting = false

	/**
	 * Reposts itself every 1000 ms and ends the chain on its own, clearing the flag, once the
	 * controller is gone or not playing.
	 */
	private val progressTick = object : Runnable {
		override fun run() {
			val c = controller
			if (c == null || !c.isPlaying) {
				progressPosting = false
				return
			}
			val payload = JSObject()
			payload.put("positionMs", c.currentPosition)
			// Media3 reports an unknown duration as a negative value, so anything not above zero
			// is sent as 0.
			payload.put("durationMs", if (c.duration > 0) c.duration else 0L)
			notifyListeners("position", payload)
			main.postDelayed(this, 1000L)
		}
	}

	override fun load() {
		val token = SessionToken(context, ComponentName(context, YardwavePlaybackService::class.java))
		val future = MediaController.Builder(context, token).buildAsync()
		controllerFuture = future
		future.addListener(
			{
				try {
					// The listener runs only after the future completes, so get() does not block.
					// On failure the exception is swallowed, and every controller command then
					// rejects.
					controller = future.get()
					attachListener()
				} catch (_: Exception) {
				}
			},
			MoreExecutors.directExecutor(),
		)
	}

	private fun attachListener() {
		val c = controller ?: return
		c.addListener(object : Player.Listener {
			override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
				val payload = JSObject()
				payload.put("trackId", mediaItem?.mediaId ?: "")
				payload.put("index", c.currentMediaItemIndex)
				payload.put("reason", reason)
				notifyListeners("trackChanged", payload)
			}

			override fun onIsPlayingChanged(isPlaying: Boolean) {
				val payload = JSObject()
				payload.put("isPlaying", isPlaying)
				payload.put("trackId", c.currentMediaItem?.mediaId ?: "")
				payload.put("index", c.currentMediaItemIndex)
				notifyListeners("playbackState", payload)
				// Playback state drives the progress loop, so position events follow playing
				// without any call from the page.
				if (isPlaying) startProgress() else stopProgress()
			}

			override fun onPlayerError(error: PlaybackException) {
				val payload = JSObject()
				payload.put("message", error.errorCodeName)
				payload.put("trackId", c.currentMediaItem?.mediaId ?: "")
				notifyListeners("playbackError", payload)
			}
		})
	}

	private fun startProgress() {
		// Without this guard a second isPlaying=true would start a parallel chain and double the
		// position events.
		if (progressPosting) return
		progressPosting = true
		main.post(progressTick)
	}

	private fun stopProgress() {
		progressPosting = false
		main.removeCallbacks(progressTick)
	}

	/**
	 * Rejects at once when there is no controller. Otherwise the block runs on the main looper and
	 * the call resolves only after the block returns.
	 */
	private fun withController(call: PluginCall, block: (MediaController) -> Unit) {
		val c = controller
		if (c == null) {
			call.reject("Native audio service not connected")
			return
		}
		main.post {
			try {
				block(c)
				call.resolve()
			} catch (e: Exception) {
				call.reject(e.message ?: "failed")
			}
		}
	}

	@PluginMethod
	fun setQueue(call: PluginCall) {
		val tracksArray = call.getArray("tracks")
		if (tracksArray == null || tracksArray.length() == 0) {
			call.reject("tracks required")
			return
		}
		val startIndex = call.getInt("startIndex") ?: 0
		val tracks = ArrayList<QueueStore.Track>()
		for (i in 0 until tracksArray.length()) {
			val o = tracksArray.getJSONObject(i)
			val url = o.optString("url")
			// Entries with a blank url are dropped, so the list saved and played can be shorter
			// than the tracks array.
			if (url.isNullOrBlank()) continue
			tracks.add(
				QueueStore.Track(
					id = o.optString("id"),
					title = o.optString("title").ifBlank { "Untitled" },
					artist = o.optString("artist").ifBlank { "ARTIL WAVE" },
					url = url,
					mood = o.optString("mood").ifBlank { null },
				),
			)
		}
		if (tracks.isEmpty()) {
			call.reject("no playable tracks in queue")
			return
		}
		// Clamps against the filtered list: with 3 playable tracks, startIndex 7 becomes 2 and -1
		// becomes 0.
		val safeIndex = startIndex.coerceIn(0, tracks.size - 1)
		QueueStore.saveQueue(context, tracks, safeIndex)
		refreshTokenFromPage()
		withController(call) { c ->
			val items = tracks.map { YardwavePlaybackService.buildMediaItem(it) }
			c.setMediaItems(items, safeIndex, 0L)
			c.prepare()
			// The queue is prepared but left paused; a separate play() call starts it.
			c.playWhenReady = false
		}
	}

	@PluginMethod
	fun play(call: PluginCall) {
		withController(call) { it.play() }
	}

	@PluginMethod
	fun pause(call: PluginCall) {
		withController(call) { it.pause() }
	}

	@PluginMethod
	fun next(call: PluginCall) {
		withController(call) { it.seekToNextMediaItem() }
	}

	@PluginMethod
	fun prev(call: PluginCall) {
		withController(call) { it.seekToPreviousMediaItem() }
	}

	@PluginMethod
	fun seek(call: PluginCall) {
		// Read as an Int of milliseconds and widened for seekTo; a missing value seeks to 0.
		val position = call.getInt("positionMs") ?: 0
		withController(call) { it.seekTo(position.toLong()) }
	}

	@PluginMethod
	fun stop(call: PluginCall) {
		withController(call) {
			it.stop()
			it.clearMediaItems()
		}
	}

	@PluginMethod
	fun getAppInfo(call: PluginCall) {
		try {
			val pi = context.packageManager.getPackageInfo(context.packageName, 0)
			val payload = JSObject()
			payload.put("versionName", pi.versionName ?: "")
			payload.put("versionCode", PackageInfoCompat.getLongVersionCode(pi))
			call.resolve(payload)
		} catch (e: Exception) {
			call.reject(e.message ?: "failed")
		}
	}

	@PluginMethod
	fun setAuthToken(call: PluginCall) {
		YardwaveAuth.token = call.getString("token")
		call.resolve()
	}

	@PluginMethod
	fun isAvailable(call: PluginCall) {
		val future = controllerFuture
		// While the connection is still pending, the answer waits for the future and reports
		// whatever the controller holds when the listener runs on the main executor.
		if (controller == null && future != null) {
			future.addListener(
				{
					val payload = JSObject()
					payload.put("available", controller != null)
					call.resolve(payload)
				},
				ContextCompat.getMainExecutor(context),
			)
			return
		}
		val payload = JSObject()
		payload.put("available", controller != null)
		call.resolve(payload)
	}

	/** Pick up token written by web client (localStorage). */
	private fun refreshTokenFromPage() {
		val wv = bridge?.webView ?: return
		main.post {
			wv.evaluateJavascript("localStorage.getItem('yardwave_session_token')") { raw ->
				val token = raw?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotBlank() && it != "null" }
				if (!token.isNullOrBlank()) YardwaveAuth.token = token
			}
		}
	}

	override fun handleOnDestroy() {
		stopProgress()
		// releaseFuture releases a connected controller or cancels a pending one; progress is
		// stopped first so no tick reads the controller mid-teardown.
		controllerFuture?.let { MediaController.releaseFuture(it) }
		controllerFuture = null
		controller = null
		super.handleOnDestroy()
	}
}
