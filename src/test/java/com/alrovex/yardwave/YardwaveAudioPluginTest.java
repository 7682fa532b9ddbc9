/*
 * Drives the YardwaveAudio plugin as the page would: Host posts each call into Capacitor's
 * androidBridge and reads replies and events back from the scripts the app evaluates. Commands are
 * checked on the player of the service's first session. Queues built by host.queue carry links
 * that expired an hour ago, so playing them needs a fresh link minted with the token from
 * setAuthToken.
 */
package com.alrovex.yardwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import androidx.media3.common.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YardwaveAudioPluginTest {

    /**
     * Asserts that the call failed and returns its error message.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void isAvailableWaitsForTheConnectionAndCommandsRejectWithoutController() throws Exception {
        try (Host host = new Host().create()) {
            // Answered on the plugin's thread before the main looper has run the connection.
            String asked = host.post("isAvailable", "{}");
            // The real sleep gives the plugin's thread time while the main looper is not stepped,
            // so isAvailable is asked before the connection exists and must wait for it.
            Thread.sleep(300);
            host.launch();
            assertTrue(host.reply(asked).getJSONObject("data").getBoolean("available"));
        }
        try (Host host = new Host()) {
            // An unbindable service leaves the controller unconnected. isAvailable then says
            // false, and each command, including setQueue with a valid queue, rejects with the
            // same message.
            shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, YardwavePlaybackService.class));
            host.launch();
            assertFalse(host.call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
            for (String method : new String[] {"play", "pause", "next", "prev", "seek", "stop"}) {
                assertEquals("Native audio service not connected", error(host.call(method, "{}")));
            }
            assertEquals("Native audio service not connected", error(host.call("setQueue", host.queue(0, "a"))));
        }
    }

    @Test
    public void setQueueSkipsTracksWithoutUrlClampsTheIndexSavesAndLoadsPaused() throws Exception {
        try (Host host = new Host().launch()) {
            assertEquals("tracks required", error(host.call("setQueue", "{}")));
            assertEquals("tracks required", error(host.call("setQueue", "{\"tracks\":[]}")));
            // A missing or empty tracks array gives one error; tracks that all lack a url, or have
            // an empty one, give another.
            assertEquals("no playable tracks in queue",
                error(host.call("setQueue", "{\"tracks\":[{\"id\":\"a\"},{\"id\":\"b\",\"url\":\"\"}]}")));

            // Prepends url-less b to a and c with startIndex 5. b is skipped, two items remain,
            // and 5 is clamped to the last index, 1, so c is current and saved.
            String options = host.queue(5, "a", "c").replace("\"tracks\":[", "\"tracks\":[{\"id\":\"b\"},");
            assertTrue(host.call("setQueue", options).getBoolean("success"));
            QueueStore.Saved saved = QueueStore.INSTANCE.load(host.app);
            assertEquals("a", saved.getItems().get(0).getId());
            assertEquals("c", saved.getItems().get(1).getId());
            assertEquals(1, saved.getIndex());
            Player player = host.player();
            assertEquals(2, player.getMediaItemCount());
            assertEquals(1, player.getCurrentMediaItemIndex());
            assertEquals("c", player.getCurrentMediaItem().mediaId);
            // setQueue loads the queue paused; only play starts it.
            assertFalse(player.getPlayWhenReady());
        }
    }

    @Test
    public void transportCommandsReachThePlayerAndStopEmptiesTheQueue() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{\"token\":\"tok-5\"}");
            host.call("setQueue", host.queue(0, "a", "b", "c"));
            Player player = host.player();
            host.call("play", "{}");
            assertTrue(player.getPlayWhenReady());
            // Seeking needs a loaded track.
            assertTrue(host.until(() -> player.getPlaybackState() == Player.STATE_READY, 20_000));
            host.call("pause", "{}");
            assertFalse(player.getPlayWhenReady());
            host.call("seek", "{\"positionMs\":300}");
            // Pausing before the seek keeps the position from moving, so it reads back exactly
            // 300.
            assertEquals(300, player.getCurrentPosition());
            // Short tracks may have moved on while playing; the queue repeats.
            int index = player.getCurrentMediaItemIndex();
            host.call("next", "{}");
            // From index 2, next gives (2 + 1) % 3 = 0, the wrap to the first track, and prev then
            // returns to 2.
            assertEquals((index + 1) % 3, player.getCurrentMediaItemIndex());
            host.call("prev", "{}");
            assertEquals(index, player.getCurrentMediaItemIndex());
            host.call("stop", "{}");
            assertEquals(0, player.getMediaItemCount());
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        }
    }

    @Test
    public void eventsReachThePageAndPositionTicksOnlyWhilePlaying() throws Exception {
        try (Host host = new Host().launch()) {
            // Host keeps each addListener callbackId with its event name, which is how events()
            // later picks messages by name.
            host.listen("trackChanged", "playbackState", "playbackError", "position");
            host.call("setAuthToken", "{\"token\":\"tok-6\"}");
            host.call("setQueue", host.queue(0, "a", "b"));
            host.call("play", "{}");
            assertTrue(host.until(() -> !host.events("playbackState").isEmpty(), 20_000));
            assertTrue(host.events("playbackState").get(0).optBoolean("isPlaying"));
            // idle(3000) runs 60 steps of 50 ms. The test accepts 2 to 5 position events in that
            // span rather than one exact count.
            host.idle(3000);
            int ticks = host.events("position").size();
            assertTrue("ticks " + ticks, ticks >= 2 && ticks <= 5);

            host.call("pause", "{}");
            host.idle(500);
            List<JSONObject> states = host.events("playbackState");
            assertFalse(states.get(states.size() - 1).optBoolean("isPlaying"));
            // The count is taken after the pause has settled and must not grow over another 3000
            // ms of stepping.
            ticks = host.events("position").size();
            host.idle(3000);
            assertEquals(ticks, host.events("position").size());

            int changes = host.events("trackChanged").size();
            host.call("next", "{}");
            host.idle(200);
            List<JSONObject> changed = host.events("trackChanged");
            assertEquals(changes + 1, changed.size());
            // The new event sits at the old count, and its index must equal the player's index
            // after next.
            assertEquals(host.player().getCurrentMediaItemIndex(), changed.get(changes).getInt("index"));

            // Without a token a broken link can't be replaced: the player fails and the page hears it.
            host.call("setAuthToken", "{}");
            host.call("setQueue", "{\"tracks\":[{\"id\":\"junk\",\"url\":\"data:,junk\"}]}");
            host.call("play", "{}");
            // Media3 may drop the first error while a command is pending; the retry fails again.
            assertTrue(host.until(() -> !host.events("playbackError").isEmpty(), 30_000));
            assertEquals("junk", host.events("playbackError").get(0).optString("trackId"));
        }
    }

    @Test
    public void getAppInfoAnswersTheManifestVersion() throws Exception {
        try (Host host = new Host().launch()) {
            JSONObject info = host.call("getAppInfo", "{}").getJSONObject("data");
            assertEquals("1.0", info.getString("versionName"));
            assertEquals(1, info.getLong("versionCode"));
        }
    }

    @Test
    public void setAuthTokenIsTheTokenTheNextLinkFetchSends() throws Exception {
        try (Host host = new Host().launch()) {
            host.call("setAuthToken", "{\"token\":\"tok-7\"}");
            // With no queue set, resolve's mint is the first request in the log, so entry 0 shows
            // the token setAuthToken stored.
            TrackUrls.INSTANCE.resolve("fetched");
            assertEquals("GET /api/tracks/fetched/stream-url 200 Bearer tok-7", host.api.log.get(0));
        }
    }
}
