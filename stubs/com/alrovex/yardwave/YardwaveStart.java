package com.alrovex.yardwave;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host here, Robolectric, against the API stand-in, and plays the
 * web client's part through Capacitor's androidBridge, printing what the app sends back to the
 * page and what the stand-in served. Not named like a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class YardwaveStart {

    @Test
    public void start() throws Exception {
        try (Host host = new Host().launch()) {
            host.finishPage();
            host.listen("trackChanged", "playbackState", "playbackError", "position");
            host.call("setAuthToken", "{\"token\":\"session-demo\"}");
            // Their links expired an hour ago: the app has to mint fresh ones.
            host.call("setQueue", host.queue(0, "dawn", "dusk"));
            host.call("play", "{}");
            host.idle(8000);
            System.out.println("== Replies and events sent to the page; events come on the calls " + host.listeners);
            for (JSONObject message : host.fromNative()) System.out.println(message);
            System.out.println("== Requests the API stand-in served");
            host.api.log.forEach(System.out::println);
        }
    }
}
