package com.zalvidor.aerial.watch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Plays the page's JavaScript through Cordova's own bridge, as cordova.js does: the bridge secret from
 * gap_init, then exec and polling on the WebView's "JavaBridge" thread, while the test's thread is the UI
 * thread.
 */
final class Page {
    /** A message for one of the page's callbacks: its status (1 is OK) and its value ('s' strings decoded). */
    record Message(String callbackId, int status, String value) {
        JSONObject json() throws JSONException {
            return new JSONObject(value);
        }

        @Override
        public String toString() {
            return "page received for " + callbackId + ": " + value;
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<Message> received = new ArrayList<>();
    private final ExposedJsApi api;
    private final int secret;
    private final ExecutorService bridge = Executors.newSingleThreadExecutor(task -> new Thread(task, "JavaBridge"));
    private int callbacks;

    Page() {
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        WebView webView = find(WebView.class);
        ShadowWebView shadow = shadowOf(webView);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(ok, fail, service, action, args): returns the callback id. */
    String exec(String service, String action, Object... args) {
        String callbackId = service + ++callbacks;
        String json = new JSONArray(Arrays.asList(args)).toString();
        take(onBridge(() -> api.exec(secret, service, action, callbackId, json)));
        return callbackId;
    }

    /** Lets the UI thread run what was posted to it, then takes the messages waiting for the page. */
    void poll() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String encoded; (encoded = onBridge(() -> api.retrieveJsMessages(secret, false))) != null; ) {
            take(encoded);
        }
    }

    /** Polls until the callback has had count messages, and returns its messages. */
    List<Message> await(String callbackId, int count) {
        until(() -> messages(callbackId).size() >= count, callbackId);
        return messages(callbackId);
    }

    /** Polls until the condition holds, 5 s at most. */
    void until(BooleanSupplier condition, String what) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); sleep()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what + ": " + received);
            poll();
        }
    }

    /** Gives the plug-in's threads time to finish, taking what they send. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            sleep();
            poll();
        }
    }

    List<Message> messages(String callbackId) {
        List<Message> messages = new ArrayList<>();
        for (Message message : received) {
            if (message.callbackId().equals(callbackId)) messages.add(message);
        }
        return messages;
    }

    <T extends View> T find(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the content view");
    }

    void close() {
        controller.pause().stop().destroy();
        bridge.shutdown();
    }

    /** Each message is "length body"; a body for a callback is S|F, keep flag, status, id, value. */
    private void take(String encoded) {
        for (int at = 0; encoded != null && at < encoded.length() && encoded.charAt(at) != '*'; ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String body = encoded.substring(space + 1, end);
            at = end;
            if (body.charAt(0) != 'S' && body.charAt(0) != 'F') continue;
            int id = body.indexOf(' ') + 1;
            int value = body.indexOf(' ', id) + 1;
            String text = body.substring(value);
            received.add(new Message(body.substring(id, value - 1), Integer.parseInt(body.substring(2, id - 1)),
                    text.startsWith("s") ? text.substring(1) : text));
        }
    }

    private <T> T onBridge(Callable<T> call) {
        try {
            return bridge.submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
