package com.alrovex.yardwave

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The Media3 service that owns the ExoPlayer and the MediaSession.
 *
 * Media URIs are placeholders from TrackUrls; the real link for a track ID is
 * resolved right before a request is opened. Links rejected by the server
 * (401/403/410) are forgotten so the next attempt resolves again, and player
 * errors are retried, skipping to the next track after repeated failures.
 */
class YardwavePlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private val main = Handler(Looper.getMainLooper())
    // Consecutive player errors; reset on item transition or when playback starts.
    private var retries = 0

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)

        // URIs here are the placeholder ones from TrackUrls.uriFor(); swap in
        // the link resolved for that track ID right before opening.
        val dataSourceFactory = ResolvingDataSource.Factory(
            DefaultDataSource.Factory(this, httpFactory)
        ) { dataSpec ->
            val id = TrackUrls.idFrom(dataSpec.uri)
            val real = id?.let { TrackUrls.resolve(it) }
            // With no ID or no resolved link, the request opens the URI unchanged.
            if (real != null) dataSpec.withUri(Uri.parse(real)) else dataSpec
        }

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(LinkRefreshPolicy())
            )
            // Keep the Wi-Fi/CPU alive while streaming with the screen off.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true) // pause on headphone unplug
            .build()

        // Loop the whole queue.
        player.repeatMode = Player.REPEAT_MODE_ALL

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                recover(player)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Each track starts with its own error count, including after recover() skips
                // ahead.
                retries = 0
                saveState(player)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Playback actually running means recovery worked.
                if (isPlaying) retries = 0
                saveState(player)
            }
        })

        mediaSession = MediaSession.Builder(this, player)
            .setCallback(YardwaveSessionCallback())
            .build()
    }

    /**
     * Forgets the current track's link and prepares again after a delay.
     * After more than two consecutive errors, skips to the next track (if the
     * queue has one) and uses a shorter delay.
     */
    private fun recover(player: ExoPlayer) {
        // Forgetting before the re-prepare makes the resolver fetch a fresh link for this ID
        // instead of reusing the one that just failed.
        player.currentMediaItem?.mediaId?.let(TrackUrls::forget)
        retries += 1
        // The delay is chosen now, after the increment, but the skip check runs when the post
        // fires. Errors one and two wait 1 s. From the third on, the wait is 300 ms. A transition
        // in between resets the count.
        main.postDelayed({
            // The queue may have been cleared during the delay, and then there is nothing to
            // prepare.
            if (player.mediaItemCount == 0) return@postDelayed
            // Repeated failures: move on to the next track.
            if (retries > 2 && player.mediaItemCount > 1) {
                retries = 0
                player.seekToNextMediaItem()
            }
            player.prepare()
            player.playWhenReady = true
        }, if (retries > 2) 300L else 1_000L)
    }

    private fun saveState(player: Player) {
        // A failed save is dropped so that a player callback never throws.
        runCatching {
            QueueStore.save(this, player.currentMediaItemIndex, player.currentPosition)
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    // Stop the service when the task is removed unless something is playing.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // The service is only kept alive when the player is set to play and has something queued.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Pending recover() posts are dropped first so they never touch a released player.
        main.removeCallbacksAndMessages(null)
        mediaSession?.run {
            // The player is released here because releasing the session does not release it.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    /**
     * Allows up to 6 retries for a load. On 401/403/410 the track's link is
     * forgotten so the retry resolves it again; those retry after 1 s for the
     * first 3 errors, then give up.
     */
    @UnstableApi
    private class LinkRefreshPolicy : DefaultLoadErrorHandlingPolicy(/* minimumLoadableRetryCount = */ 6) {
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val exception = info.exception
            if (exception is HttpDataSource.InvalidResponseCodeException &&
                exception.responseCode in setOf(401, 403, 410)
            ) {
                // If no ID can be read from the URI, nothing is forgotten and the retry reuses the
                // same link.
                TrackUrls.idFrom(info.loadEventInfo.dataSpec.uri)?.let(TrackUrls::forget)
                // For errorCount 1 to 3 the retry comes 1 s later. From the fourth error,
                // TIME_UNSET makes the load fatal, so it reaches onPlayerError and recover().
                return if (info.errorCount <= 3) 1_000L else C.TIME_UNSET
            }
            return super.getRetryDelayMsFor(info)
        }
    }

    /**
     * The controller (UI) side. The one job here: turn placeholder media IDs
     * into playable items at the last moment, and restore the queue + position
     * when the system asks to resume after the process was killed.
     */
    private inner class YardwaveSessionCallback : MediaSession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            val resolved = mediaItems.map { item ->
                if (item.localConfiguration == null) {
                    item.buildUpon()
                        .setUri(TrackUrls.uriFor(item.mediaId))
                        .build()
                } else item
            }
            return Futures.immediateFuture(resolved.toMutableList())
        }

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            isForPlayback: Boolean
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val saved = QueueStore.load(this@YardwavePlaybackService)
            // Seed TrackUrls with the saved links.
            saved?.items?.forEach { TrackUrls.remember(it.id, it.url) }
            if (saved == null || saved.items.isEmpty()) {
                return Futures.immediateFuture(
                    MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0L)
                )
            }
            val items = saved.items.map { buildMediaItem(it) }
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(items, saved.index, saved.positionMs)
            )
        }
    }

    companion object {
        /** Track -> playable item with its metadata. */
        fun buildMediaItem(t: QueueStore.Track): MediaItem {
            // The link is stored before the item is built so it is known when the placeholder URI
            // is opened.
            TrackUrls.remember(t.id, t.url)
            return MediaItem.Builder()
                .setMediaId(t.id)
                .setUri(TrackUrls.uriFor(t.id))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(t.title)
                        .setArtist(t.artist)
                        .setAlbumTitle(t.mood ?: "YARDWAVE")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .build()
                )
                .build()
        }
    }
}
