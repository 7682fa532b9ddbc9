/*
 * Checks YardwavePlaybackService: refreshing refused links, skipping a track that keeps failing,
 * saving the queue through QueueStore and restoring it in a new instance, playing items given only
 * a media id, and teardown. connect() adds a second MediaController on the service's session
 * token, and count() tallies server log lines that match a pattern. Host.startService() destroys
 * the running instance and binds a new one.
 */
package com.alrovex.yardwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YardwavePlaybackServiceTest {

    /** Another controller on the service's session, as the system UI or Bluetooth would connect. */
    private static MediaController connect(Host host) throws Exception {
        ListenableFuture<MediaController> future = new MediaController.Builder(host.app,
            new SessionToken(host.app, new ComponentName(host.app, YardwavePlaybackService.class))).buildAsync();
        // Polling with until steps the main looper while the controller connects; get is called
        // only once the future is done.
        assertTrue(host.until(future::isDone, 5000));
        return future.get();
    }

    private static long count(Host host, String request) {
        // String.matches must cover the whole log line, so a pattern has to allow for the query
        // and any trailing Authorization text.
        return host.api.log.stream().filter(line -> line.matches(request)).count();
    }

    @Test
    public void refusedLinkIsReMintedAndRepeatedErrorsSkipToTheNextTrack() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{}");
            host.call("setQueue", host.queue(0, "refused"));
            host.call("play", "{}");
            assertTrue(host.until(() -> count(host, "GET /stream/refused.* 403") > 0, 10_000));
            // Forgotten: with no token the retries can't reach the link host with the refused link.
            host.idle(2500);
            assertEquals(1, count(host, "GET /stream/refused.* 403"));
            host.call("setAuthToken", "{\"token\":\"tok-9\"}");
            assertTrue(host.until(() -> host.player().isPlaying(), 20_000));
            // Giving a token later must lead to playback and to exactly one mint with that token,
            // without the page calling play again.
            assertEquals(1, count(host, "GET /api/tracks/refused/stream-url 200 Bearer tok-9"));

            host.call("setAuthToken", "{}");
            // A data: track that keeps failing sits ahead of a link valid for an hour. The errors
            // must move the player to index 1 and play it, and the 60 s limit leaves time for the
            // retries.
            host.call("setQueue", "{\"tracks\":[{\"id\":\"junk\",\"url\":\"data:,junk\"},"
                + "{\"id\":\"live\",\"url\":\"" + host.link("live", 3600) + "\"}]}");
            host.call("play", "{}");
            assertTrue(host.until(() -> host.player().getCurrentMediaItemIndex() == 1 && host.player().isPlaying(), 60_000));
        }
    }

    @Test
    public void stateIsSavedOnTransitionsAndPlayPauseAndResumedByANewServiceInstance() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{\"token\":\"tok-10\"}");
            host.call("setQueue", host.queue(0, "a", "b", "c"));
            host.call("play", "{}");
            assertTrue(host.until(() -> host.player().isPlaying(), 20_000));
            host.call("pause", "{}");
            host.call("next", "{}");
            host.idle(200);
            QueueStore.Saved saved = QueueStore.INSTANCE.load(host.app);
            // Calling next while paused is a transition, and the saved index must follow it within
            // 200 ms of stepping.
            assertEquals(host.player().getCurrentMediaItemIndex(), saved.getIndex());
            host.call("seek", "{\"positionMs\":0}");
            host.call("play", "{}");
            assertTrue(host.until(() -> host.player().isPlaying() && host.player().getCurrentPosition() > 100, 20_000));
            host.call("pause", "{}");
            // This is read with no further stepping, so the position must already be saved when
            // the pause call's reply reaches the page.
            QueueStore.Saved paused = QueueStore.INSTANCE.load(host.app);
            assertEquals(host.player().getCurrentPosition(), paused.getPositionMs());
            assertEquals(host.player().getCurrentMediaItemIndex(), paused.getIndex());

            // As after the process was killed: a fresh service, asked to play by a controller.
            host.startService();
            MediaController controller = connect(host);
            assertEquals(0, controller.getMediaItemCount());
            // The new instance starts with no items. play from the controller restores the saved
            // three, with b second, at the saved index and position.
            controller.play();
            assertTrue(host.until(() -> host.player().getMediaItemCount() == 3, 5000));
            assertEquals("b", host.player().getMediaItemAt(1).mediaId);
            assertEquals(paused.getIndex(), host.player().getCurrentMediaItemIndex());
            assertEquals(paused.getPositionMs(), host.player().getCurrentPosition());

            QueueStore.INSTANCE.clear(host.app);
            host.startService();
            // With the saved state cleared, play on a fresh instance has nothing to restore and
            // the player stays empty.
            connect(host).play();
            host.idle(500);
            assertEquals(0, host.player().getMediaItemCount());
        }
    }

    @Test
    public void queueStoreKeepsOrderAndNullMoodDropsUrllessTracksAndReadsBadJsonAsNull() {
        Context app = RuntimeEnvironment.getApplication();
        // Three tracks with index 2: n has an empty url and is dropped, leaving z and a, while the
        // index is kept as given, 2.
        QueueStore.INSTANCE.saveQueue(app, Arrays.asList(
            new QueueStore.Track("z", "Z", "Y", "http://h/z", null),
            new QueueStore.Track("n", "N", "Y", "", "calm"),
            new QueueStore.Track("a", "A", "Y", "http://h/a", "calm")), 2);
        QueueStore.Saved saved = QueueStore.INSTANCE.load(app);
        assertEquals(2, saved.getItems().size());
        assertEquals("z", saved.getItems().get(0).getId());
        assertNull(saved.getItems().get(0).getMood());
        assertEquals("calm", saved.getItems().get(1).getMood());
        assertEquals(2, saved.getIndex());

        // Unparseable JSON written straight into the items key of yardwave_queue must make load
        // answer null rather than throw.
        app.getSharedPreferences("yardwave_queue", Context.MODE_PRIVATE).edit().putString("items", "[{").commit();
        assertNull(QueueStore.INSTANCE.load(app));
        QueueStore.INSTANCE.clear(app);
        assertNull(QueueStore.INSTANCE.load(app));
    }

    @Test
    public void itemsAddedByMediaIdAloneGetThePlaceholderAndPlay() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{\"token\":\"tok-11\"}");
            MediaController controller = connect(host);
            controller.setMediaItem(new MediaItem.Builder().setMediaId("by-id").build());
            controller.prepare();
            controller.play();
            assertTrue(host.until(() -> host.player().isPlaying(), 20_000));
            assertEquals("yardwave://track/by-id", host.player().getCurrentMediaItem().localConfiguration.uri.toString());
        }
    }

    @Test
    public void taskRemovedStopsTheServiceUnlessPlayingAQueueAndDestroyReleases() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{\"token\":\"tok-12\"}");
            host.call("setQueue", host.queue(0, "a"));
            host.call("play", "{}");
            // While a queue is set to play, task removal leaves the service running and playback
            // on; once paused, the same call makes it stop itself.
            host.service.onTaskRemoved(null);
            assertFalse(shadowOf(host.service).isStoppedBySelf());
            assertTrue(host.player().getPlayWhenReady());
            host.call("pause", "{}");
            host.service.onTaskRemoved(null);
            assertTrue(shadowOf(host.service).isStoppedBySelf());

            // The old instance and its ExoPlayer are held because startService destroys that
            // instance, and destroying must release the player and drop its sessions.
            YardwavePlaybackService destroyed = host.service;
            ExoPlayer player = (ExoPlayer) host.player();
            // The new instance has no queue playing, so task removal stops it too.
            host.startService().onTaskRemoved(null);
            assertTrue(shadowOf(host.service).isStoppedBySelf());
            assertTrue(player.isReleased());
            assertTrue(destroyed.getSessions().isEmpty());
        }
    }
}
