package com.alrovex.yardwave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, standing in for the Android device and the web page (Robolectric runs the app):
 * starts the API stand-in and points the app's setting at it, registers the playback service's
 * binder as Android does, launches MainActivity, finishes the page load, and posts the page's
 * plugin calls through Capacitor's androidBridge. The start and the tests share it.
 */
public final class Host implements AutoCloseable {

    /** How Capacitor hands each reply and event to the page: a script calling this with one JSON. */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ApiStandIn api = new ApiStandIn();
    public final Application app = RuntimeEnvironment.getApplication();
    public YardwavePlaybackService service;
    public MainActivity activity;
    public WebView webView;
    /** Each addListener call by its callbackId: the event name it carries. */
    public final Map<String, String> listeners = new HashMap<>();
    private ServiceController<YardwavePlaybackService> started;
    private ActivityController<MainActivity> launched;
    private int calls;

    public Host() throws IOException {
        System.setProperty("yardwave.api.base", api.base);
    }

    /** Launches MainActivity as the launcher does, with the service bindable; finishes a create(). */
    public Host launch() {
        if (launched == null) create();
        launched.start().postCreate(null).resume().visible();
        return this;
    }

    /** Only creates MainActivity: the plugin's connection is under way until the main looper runs. */
    public Host create() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Robolectric does not grant it from the manifest; ExoPlayer's wake mode needs it.
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        startService();
        launched = Robolectric.buildActivity(MainActivity.class).create();
        activity = launched.get();
        webView = activity.getBridge().getWebView();
        return this;
    }

    /**
     * A new service instance whose binder answers the next bind, as Android would give it. One that
     * ran before is destroyed first, as when its process is killed.
     */
    public YardwavePlaybackService startService() {
        if (started != null) started.destroy();
        started = Robolectric.buildService(YardwavePlaybackService.class).create();
        service = started.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, YardwavePlaybackService.class),
            service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return service;
    }

    /** The service's player. */
    public Player player() {
        return service.getSessions().get(0).getPlayer();
    }

    /** The stand-in's stream link for a track, expiring that many seconds from now (negative: past). */
    public String link(String id, long secondsLeft) {
        return api.base + "/stream/" + id + ".wav?exp=" + (System.currentTimeMillis() / 1000 + secondsLeft);
    }

    /** setQueue options for these track ids, each with a link of the stand-in's that expired an hour ago. */
    public String queue(int startIndex, String... ids) {
        StringBuilder tracks = new StringBuilder();
        for (String id : ids) {
            tracks.append(tracks.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"title\":\"")
                .append(id).append("\",\"url\":\"").append(link(id, -3600)).append("\"}");
        }
        return "{\"startIndex\":" + startIndex + ",\"tracks\":[" + tracks + "]}";
    }

    /** The page has finished loading. */
    public void finishPage() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** Posts a plugin call as the page does and answers its callbackId. */
    public String post(String method, String options) {
        String id = "cb" + (++calls);
        if (method.equals("addListener")) listeners.put(id, json(options).optString("eventName"));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"YardwaveAudio\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts a call and waits for its reply: {success, data} or {success: false, error}. */
    public JSONObject call(String method, String options) {
        return reply(post(method, options));
    }

    /** Steps until the reply to that call reaches the page, and answers it. */
    public JSONObject reply(String id) {
        JSONObject[] reply = new JSONObject[1];
        boolean replied = until(() -> {
            for (JSONObject message : fromNative()) {
                if (message.optString("callbackId").equals(id)) reply[0] = message;
            }
            return reply[0] != null;
        }, 10_000);
        if (!replied) throw new AssertionError("no reply to " + id);
        return reply[0];
    }

    /** Listens to plugin events as the page does; the call stays open and carries the events. */
    public void listen(String... events) {
        for (String event : events) post("addListener", "{\"eventName\":\"" + event + "\"}");
        idle(100);
    }

    /** The data of each event of that name that reached the page so far. */
    public List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : fromNative()) {
            if (name.equals(listeners.get(message.optString("callbackId")))) found.add(message.optJSONObject("data"));
        }
        return found;
    }

    /** Every reply and event that the app sent to the page, in order. */
    public List<JSONObject> fromNative() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith(FROM_NATIVE)) {
                messages.add(json(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return messages;
    }

    /** What the WebView was asked to evaluate. */
    public List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** Steps the main looper in 50 ms ticks, giving the app's other threads time to run. */
    public void idle(long ms) {
        until(() -> false, ms);
    }

    /** Steps until the condition holds or the time is up; answers whether it held. */
    public boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    @Override
    public void close() {
        if (launched != null) launched.close();
        // Media3 keeps live sessions by id for the whole process: each one must go.
        if (started != null) started.destroy();
        api.close();
    }

    /** Records every script the app hands the WebView; Robolectric's own shadow keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric lacks the ServiceWorkerController that Capacitor's Bridge asks for: one that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
