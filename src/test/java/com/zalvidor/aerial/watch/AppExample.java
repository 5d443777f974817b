/*
 * Runs one watch session step by step and prints, after each step, the page messages that arrived
 * since the last print and whether the video view is visible. Each step waits on a callback or
 * polls before printing, so the output follows the bridge's order.
 */
package com.zalvidor.aerial.watch;

import android.view.View;

import com.twilio.video.Room;
import com.twilio.video.VideoService;
import com.twilio.video.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts MainActivity and plays the page's part through Cordova's bridge, and
 * a streamer's part through the Twilio stand-in's service side. Run with -Droom=... -Dstreamer=....
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private Page page;
    /**
     * Index into page.received of the first message not yet printed; show advances it so that each
     * message is printed once.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        String roomName = System.getProperty("room", "lobby");
        String streamer = System.getProperty("streamer", "drone-1");
        page = new Page();
        show("app started");

        String open = page.exec("VideoConversationPlugin", "open", roomName, VideoService.grantToken("watcher"));
        page.await(open, 1);
        show("opened room " + roomName);

        // The streamer joins after the watcher, so the plug-in hears of it as a new participant,
        // and await(open, 2) waits for that event.
        Room streaming = VideoService.join(roomName, streamer);
        VideoService.publishVideo(streaming);
        page.await(open, 2);
        show(streamer + " joined and published video");

        page.exec("VideoConversationPlugin", "refresh", 0, new JSONObject().put("visible", true));
        // refresh sends nothing to await, so poll lets the UI thread apply the visibility change.
        page.poll();
        show("refreshed with {\"visible\": true}");

        page.await(page.exec("VideoConversationPlugin", "close"), 1);
        // Gives the plug-in's threads time to leave the room after the close answer.
        page.settle();
        show("closed");
        page.close();
    }

    private void show(String step) {
        System.out.println("== " + step);
        for (; shown < page.received.size(); shown++) System.out.println(page.received.get(shown));
        System.out.println("video view visible: " + (page.find(VideoView.class).getVisibility() == View.VISIBLE));
    }
}
