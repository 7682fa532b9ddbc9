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
    private ApiStandIn api;

    @Before
    public void startApi() throws Exception {
        host = new Host();
        api = host.api;
    }

    @After
    public void stopApi() {
        host.close();
    }

    private String link(String id, long secondsLeft) {
        return api.base + "/stream/" + id + ".wav?exp=" + (System.currentTimeMillis() / 1000 + secondsLeft);
    }

    @Test
    public void cachedLinkWithMoreThan600sLeftIsKeptElseReMintedWithTheBearerToken() {
        YardwaveAuth.INSTANCE.setToken("tok-8");
        String fresh = link("fresh", 700);
        TrackUrls.INSTANCE.remember("fresh", fresh);
        assertEquals(fresh, TrackUrls.INSTANCE.resolve("fresh"));
        assertTrue(api.log.isEmpty());

        String near = link("near", 500);
        TrackUrls.INSTANCE.remember("near", near);
        String minted = TrackUrls.INSTANCE.resolve("near");
        assertTrue(minted, minted.startsWith(api.base + "/stream/near.wav?exp="));
        assertEquals(Arrays.asList("GET /api/tracks/near/stream-url 200 Bearer tok-8"), api.log);
        // The minted link is cached from then on.
        assertEquals(minted, TrackUrls.INSTANCE.resolve("near"));
    }

    @Test
    public void staleLinkComesBackWithoutTokenOrOnApiErrorAndNothingCachedGivesNull() {
        String stale = link("stale", -10);
        TrackUrls.INSTANCE.remember("stale", stale);
        YardwaveAuth.INSTANCE.setToken(null);
        assertEquals(stale, TrackUrls.INSTANCE.resolve("stale"));
        assertNull(TrackUrls.INSTANCE.resolve("never-cached"));
        assertTrue(api.log.isEmpty());

        YardwaveAuth.INSTANCE.setToken("tok-8");
        System.setProperty("yardwave.api.base", api.base + "/down");
        assertEquals(stale, TrackUrls.INSTANCE.resolve("stale"));
        assertEquals(Arrays.asList("GET /down/api/tracks/stale/stream-url 404 Bearer tok-8"), api.log);
    }
}
