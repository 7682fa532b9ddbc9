/*
 * Sets up the Capacitor activity by registering the audio plugin and then having every loaded page
 * run a script read from a raw resource. The script is read once in onCreate, and if reading
 * fails, pages load without it.
 */
package com.alrovex.yardwave;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.util.Scanner;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge, so the plugin is known when
        // the bridge starts.
        registerPlugin(YardwaveAudioPlugin.class);
        super.onCreate(savedInstanceState);

        // Inject the bundled bridge script into every page once it has finished loading.
        final String bridgeJs = readRawResource(R.raw.foreground_audio_bridge);
        getBridge().getWebView().setWebViewClient(
            new BridgeWebViewClient(getBridge()) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Calling super keeps Capacitor's own page handling before the script runs.
                    super.onPageFinished(view, url);
                    if (bridgeJs != null) {
                        view.evaluateJavascript(bridgeJs, null);
                    }
                }
            }
        );
    }

    /**
     * The "\A" delimiter matches only at the start of input, so the whole resource comes back as
     * one token. An empty resource yields "", and any exception yields null, which skips
     * injection.
     */
    private String readRawResource(int resId) {
        try (
            InputStream stream = getResources().openRawResource(resId);
            Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")
        ) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception ignored) {
            return null;
        }
    }
}
