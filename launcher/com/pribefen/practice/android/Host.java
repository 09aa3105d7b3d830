package com.pribefen.practice.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays, under Robolectric, the two parts that host the app: Android, which starts MainActivity and
 * the PlaybackService that the app asks for, and the web layer, which posts bridge messages to
 * Capacitor's androidBridge and reads the replies and window events evaluated in the WebView.
 */
public final class Host {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final long REPLY_TIMEOUT_MS = 15_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every script evaluated in the WebView, replies and window events, in order. */
    public final List<String> scripts = new ArrayList<>();
    public ServiceController<PlaybackService> service;
    private final ShadowApplication application;
    private final ShadowWebView web;
    private final MessageHandler bridge;
    private String lastScript;
    private int nextCallback;

    private Host() {
        application = shadowOf(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.getBridge().getWebView());
        bridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
    }

    /** Starts MainActivity as Android does. */
    public static Host launch() {
        return new Host();
    }

    /** Posts one bridge message as the web layer's JavaScript does. */
    public void post(String message) {
        bridge.postMessage(message);
    }

    /** Posts a call to the Cadence plugin and returns its callback id. */
    public String send(String method, String options) {
        final String id = Integer.toString(++nextCallback);
        post("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Cadence\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls the Cadence plugin and waits for its reply. */
    public JSObject call(String method, String options) {
        return reply(send(method, options));
    }

    /** Waits for the reply to a callback id: {success, data} or {success: false, error}. */
    public JSObject reply(String callbackId) {
        final long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        int checked = 0;
        while (System.currentTimeMillis() < deadline) {
            pump();
            for (; checked < scripts.size(); checked++) {
                final JSObject reply = parseReply(scripts.get(checked));
                if (reply != null && callbackId.equals(reply.getString("callbackId"))) return reply;
            }
            sleep(5);
        }
        throw new AssertionError("No reply to call " + callbackId);
    }

    /**
     * Runs the main looper's due tasks one at a time, recording each evaluated script, and starts
     * or stops PlaybackService as Android would when the app asks.
     */
    public void pump() {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            if (!main.isIdle()) main.runOneTask();
            final String script = web.getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                lastScript = script;
                scripts.add(script);
            }
            final Intent started = application.getNextStartedService();
            if (started != null) {
                if (service == null) service = Robolectric.buildService(PlaybackService.class).create();
                service.withIntent(started).startCommand(0, 1);
            }
            final boolean stopped = application.getNextStoppedService() != null
                    || (service != null && shadowOf(service.get()).isStoppedBySelf());
            if (stopped && service != null) {
                service.destroy();
                service = null;
            }
        } while (!main.isIdle());
    }

    /** The reply that a script carries, or null for any other script. */
    public static JSObject parseReply(String script) {
        if (!script.startsWith(REPLY)) return null;
        try {
            return new JSObject(script.substring(REPLY.length(), script.length() - 1));
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
