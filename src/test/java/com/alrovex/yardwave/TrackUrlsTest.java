/*
 * Checks TrackUrls against the local HTTP server that Host starts and points yardwave.api.base at.
 * A remembered link is either returned or replaced by a fresh one minted with the current bearer
 * token, and host.api.log shows each request made.
 */
package com.alrovex.yardwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackUrlsTest {

    private Host host;

    @Before
    public void startApi() throws Exception {
        host = new Host();
    }

    @After
    public void stopApi() {
        // Closing stops the server, and the next Host sets yardwave.api.base afresh, so the /down
        // override below does not carry into later tests.
        host.close();
    }

    @Test
    public void cachedLinkWithMoreThan600sLeftIsKeptElseReMintedWithTheBearerToken() {
        YardwaveAuth.INSTANCE.setToken("tok-8");
        String fresh = host.link("fresh", 700);
        TrackUrls.INSTANCE.remember("fresh", fresh);
        assertEquals(fresh, TrackUrls.INSTANCE.resolve("fresh"));
        assertTrue(host.api.log.isEmpty());

        // 500 s left is under the 600 s margin, so resolve must mint through
        // /api/tracks/near/stream-url; the 700 s link above needed no request.
        String near = host.link("near", 500);
        TrackUrls.INSTANCE.remember("near", near);
        String minted = TrackUrls.INSTANCE.resolve("near");
        assertTrue(minted, minted.startsWith(host.api.base + "/stream/near.wav?exp="));
        assertEquals(Arrays.asList("GET /api/tracks/near/stream-url 200 Bearer tok-8"), host.api.log);
        // The minted link is cached from then on.
        assertEquals(minted, TrackUrls.INSTANCE.resolve("near"));
    }

    @Test
    public void staleLinkComesBackWithoutTokenOrOnApiErrorAndNothingCachedGivesNull() {
        String stale = host.link("stale", -10);
        TrackUrls.INSTANCE.remember("stale", stale);
        YardwaveAuth.INSTANCE.setToken(null);
        assertEquals(stale, TrackUrls.INSTANCE.resolve("stale"));
        assertNull(TrackUrls.INSTANCE.resolve("never-cached"));
        assertTrue(host.api.log.isEmpty());

        YardwaveAuth.INSTANCE.setToken("tok-8");
        // The server answers 404 for any path under /down, so the mint fails and resolve falls
        // back to the stale cached link.
        System.setProperty("yardwave.api.base", host.api.base + "/down");
        assertEquals(stale, TrackUrls.INSTANCE.resolve("stale"));
        assertEquals(Arrays.asList("GET /down/api/tracks/stale/stream-url 404 Bearer tok-8"), host.api.log);
    }
}
