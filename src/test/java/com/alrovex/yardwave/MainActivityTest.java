/*
 * Launches MainActivity through Host and checks that the YardwaveAudio plugin is registered and
 * reports itself available, and that the bridge script from res/raw reaches the WebView only after
 * the page finishes loading.
 */
package com.alrovex.yardwave;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersThePluginConnectsItAndInjectsTheBridgeScriptOnPageFinished() throws Exception {
        try (Host host = new Host().launch()) {
            assertNotNull(host.activity.getBridge().getPlugin("YardwaveAudio"));
            assertTrue(host.call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));

            String script = new String(Files.readAllBytes(Paths.get("src/main/res/raw/foreground_audio_bridge.js")),
                StandardCharsets.UTF_8);
            // Host.scripts() lists every script given to evaluateJavascript, so the whole file
            // must be absent before onPageFinished and present after it.
            assertFalse(host.scripts().contains(script));
            host.finishPage();
            assertTrue(host.scripts().contains(script));
        }
    }
}
