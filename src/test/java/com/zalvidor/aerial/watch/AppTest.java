/*
 * Checks the app end to end: each test starts a real MainActivity through Page, drives the plug-in
 * with cordova.exec calls, plays the other room members through VideoService, then asserts on page
 * messages, views and the service's member lists. Room changes and plug-in events are posted to
 * the main looper, which is the test's own thread, so checks come after page.await, until, poll or
 * settle, which idle it. No two tests use the same room name. Every Page goes into pages, so
 * closePages destroys its activity and stops its bridge thread.
 */
package com.zalvidor.aerial.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lanlanix.twiliovideocall.VideoConversationPlugin;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.Room;
import com.twilio.video.VideoService;
import com.twilio.video.VideoView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The jobs of the app, each through MainActivity, Cordova's bridge and the Twilio stand-in's service. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String PLUGIN = "VideoConversationPlugin";
    private final List<Page> pages = new ArrayList<>();

    /**
     * Runs after each test, even a failed one, so no activity or JavaBridge thread carries over to
     * the next test.
     */
    @After
    public void closePages() {
        pages.forEach(Page::close);
    }

    @Test
    public void appStartPutsHiddenVideoViewBehindTransparentPage() {
        Page page = start();
        VideoView video = page.find(VideoView.class);
        WebView web = page.find(WebView.class);
        assertEquals("https://localhost/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, video.getVisibility());
        // A lower z puts the video view under the WebView, and the transparent page background
        // lets it show wherever the page draws nothing.
        assertTrue(video.getZ() < web.getZ());
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) video.getParent()).getBackground()).getColor());
    }

    @Test
    public void openJoinsRoomAndSinksStreamersVideo() throws JSONException {
        // join only posts to the main looper, and posts run in order, so drone-2, with its video,
        // and pilot are both in apron before the watcher's connect runs.
        Room drone = VideoService.join("apron", "drone-2");
        VideoService.publishVideo(drone);
        VideoService.join("apron", "pilot");
        Page page = start();
        String open = page.exec(PLUGIN, "open", "apron", VideoService.grantToken("watcher"));
        // The open answer comes first, then one event per member already there: drone-2 publishes
        // video and is reported as the streamer, while pilot is reported only as connected.
        assertEquals(List.of("open", "onConnected pilot", "onStreamerConnected drone-2"), values(page.await(open, 3)));
        // Members are listed in the order they entered the room.
        assertEquals(List.of("drone-2", "pilot", "watcher"), VideoService.membersOf("apron"));
        // videoTracksOf finds the track only through the watcher's view of drone-2, because pilot
        // joined with no listener and keeps no view, so get(0) is the watcher's track, fed into
        // the one VideoView.
        assertEquals(List.of(page.find(VideoView.class)), VideoService.videoTracksOf(drone).get(0).getSinks());
        assertTrue(keepsScreenOn(page));
        assertEquals(AudioManager.STREAM_VOICE_CALL, page.activity.getVolumeControlStream());

        // a second open, with no close, leaves the first room, and close then leaves the second
        String again = open(page, "apron-5", VideoService.grantToken("watcher"));
        page.until(() -> !VideoService.membersOf("apron").contains("watcher"), "the plug-in out of apron");
        page.exec(PLUGIN, "close");
        page.until(() -> VideoService.membersOf("apron-5").isEmpty(), "the plug-in out of apron-5");
        // apron-5 has no other member, so the second open's callback receives only its answer.
        assertEquals(List.of("open"), values(page.messages(again)));
    }

    @Test
    public void openWithEmptyOrMissingRoomOrTokenConnectsNothing() throws JSONException {
        Page page = start();
        String token = VideoService.grantToken("watcher");
        // An empty room name or an empty token gets the answer and then dismiss.
        assertEquals(List.of("open", "dismiss"), values(page.await(page.exec(PLUGIN, "open", "", token), 2)));
        assertEquals(List.of("open", "dismiss"), values(page.await(page.exec(PLUGIN, "open", "hangar", ""), 2)));
        // With the token argument missing, only the answer arrives; settle leaves time for
        // anything later before the check.
        String missing = page.exec(PLUGIN, "open", "hangar");
        page.settle();
        assertEquals(List.of("open"), values(page.messages(missing)));
        assertEquals(List.of(), VideoService.membersOf("hangar"));
        assertFalse(keepsScreenOn(page));
    }

    @Test
    public void tokenTheServiceNeverGrantedDismisses() throws JSONException {
        Page page = start();
        // No token named forged was granted, so connect finds no identity and calls
        // onConnectFailure, which reaches the page as dismiss.
        assertEquals(List.of("open", "dismiss"), values(page.await(page.exec(PLUGIN, "open", "apron-4", "forged"), 2)));
    }

    @Test
    public void participantEventsReachPageAndVideoFollowsSubscription() throws JSONException {
        Page page = start();
        // The drone joins after the watcher and publishes, which gives the three messages open,
        // onConnected and onStreamerConnected.
        String open = open(page, "ramp", VideoService.grantToken("watcher"));
        Room drone = VideoService.join("ramp", "drone-5");
        VideoService.publishVideo(drone);
        page.await(open, 3);
        page.poll();
        RemoteVideoTrack track = VideoService.videoTracksOf(drone).get(0);
        VideoView video = page.find(VideoView.class);
        assertEquals(List.of(video), track.getSinks());

        // Disabling video only fires onVideoTrackDisabled; reconnect fires
        // onParticipantReconnecting and then onParticipantReconnected, which are messages 4 and 5,
        // and the sink must survive both.
        VideoService.setVideoEnabled(drone, false);
        VideoService.reconnect(drone);
        page.await(open, 5);
        assertEquals(List.of(video), track.getSinks());
        // Unpublishing fires onVideoTrackUnsubscribed, after which the view must no longer be a
        // sink of the track.
        VideoService.unpublishVideo(drone);
        page.poll();
        assertEquals(List.of(), track.getSinks());
        // leave fires onParticipantDisconnected in the watcher's connection, which is message 6.
        drone.disconnect();

        List<Page.Message> messages = page.await(open, 6);
        assertEquals(List.of("open", "onConnected drone-5", "onStreamerConnected drone-5", "onReconnecting drone-5",
                "onReconnected drone-5", "onDisconnected drone-5"), values(messages));
        // The sid is the drone connection's sid, "PA" plus a UUID, and every later event for the
        // drone must carry the same one.
        String sid = messages.get(1).json().getString("participantSid");
        assertTrue(sid.startsWith("PA"));
        for (Page.Message message : messages.subList(2, 6)) assertEquals(sid, message.json().getString("participantSid"));
    }

    @Test
    public void refreshShowsOrHidesVideoViewOnlyForBooleanVisible() throws JSONException {
        Page page = start();
        VideoView video = page.find(VideoView.class);
        // Only a boolean visible changes the view: a missing key, a string value or a parameter
        // that is not an object leaves it as it was.
        refresh(page, new JSONObject().put("visible", true));
        assertEquals(View.VISIBLE, video.getVisibility());
        refresh(page, new JSONObject());
        refresh(page, new JSONObject().put("visible", "no"));
        refresh(page, "not an object");
        assertEquals(View.VISIBLE, video.getVisibility());
        refresh(page, new JSONObject().put("visible", false));
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test
    public void closeLeavesRoomWithoutDismissAndDropsLaterEvents() throws JSONException {
        // close is answered at once; the screen flag is cleared later on the UI thread, hence
        // until, and poll lets the posted leave run.
        Page page = start();
        String open = open(page, "gate", VideoService.grantToken("watcher"));
        assertTrue(keepsScreenOn(page));
        assertEquals(List.of("close"), values(page.await(page.exec(PLUGIN, "close"), 1)));
        page.until(() -> !keepsScreenOn(page), "the keep-screen-on flag cleared");
        page.poll();
        assertEquals(List.of(), VideoService.membersOf("gate"));
        // A member joining after close must add no event to the open callback.
        VideoService.join("gate", "late");
        page.settle();
        assertEquals(List.of("open"), values(page.messages(open)));
    }

    @Test
    public void roomEndedByServiceDismisses() throws JSONException {
        Page page = start();
        String open = open(page, "runway", VideoService.grantToken("watcher"));
        // endRoom calls onDisconnected with a "Room completed" error on the watcher's connection,
        // which the plug-in reports as dismiss.
        VideoService.endRoom("runway");
        assertEquals(List.of("open", "dismiss"), values(page.await(open, 2)));
    }

    @Test
    public void unknownActionIsAnsweredWithItsName() {
        Page page = start();
        // Status 1 is OK.
        Page.Message answer = page.await(page.exec(PLUGIN, "mute"), 1).get(0);
        assertEquals(1, answer.status());
        assertEquals("mute", answer.value());
    }

    @Test
    public void pluginStateOutlivesActivityAndSendsEventsToRestoredCallback() {
        Page page = start();
        String token = VideoService.grantToken("watcher");
        open(page, "tower", token);
        // the plug-in awaits an activity result when Android saves the activity's state and destroys it
        CordovaPlugin plugin = plugin(page);
        // A pending activity result makes Cordova save the plug-in's state with the activity's
        // state.
        plugin.cordova.setActivityResultCallback(plugin);
        Bundle saved = new Bundle();
        page.controller.saveInstanceState(saved);

        // setup(saved) hands the saved bundle to the new activity, as Android does when it
        // recreates one.
        Page restored = new Page(Robolectric.buildActivity(MainActivity.class).setup(saved));
        pages.add(restored);
        // the result reaches the new activity: Cordova restores the plug-in with a resume callback
        ReflectionHelpers.callInstanceMethod(restored.activity, "onActivityResult", ClassParameter.from(int.class, 7),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // onActivityResult is protected in Activity, hence the reflective call; the plug-in it
        // restores is the one fetched here.
        VideoConversationPlugin again = (VideoConversationPlugin) plugin(restored);
        // The restored plug-in still holds the token and room of the first activity's open.
        Bundle state = again.onSaveInstanceState();
        assertEquals(token, state.getString("token"));
        assertEquals("tower", state.getString("roomId"));

        // nothing else connects a restored plug-in, so its public openRoom is called as native code would
        VideoService.join("tower-2", "pilot");
        // Cordova's message channel is where it sends a restored plug-in's resume events; the
        // second message on it carries the event.
        String channel = restored.exec("CoreAndroid", "messageChannel");
        again.openRoom(new JSONArray(List.of("tower-2", token)));
        String resume = restored.await(channel, 2).get(1).value();
        // The resume payload names the plug-in service and carries its onConnected event for pilot
        // in tower-2.
        assertTrue(resume, resume.contains("\"pluginServiceName\":\"VideoConversationPlugin\"") && resume.contains("onConnected") && resume.contains("pilot"));
    }

    /**
     * Every started page is registered so that closePages tears it down.
     */
    private Page start() {
        Page page = new Page();
        pages.add(page);
        return page;
    }

    /** Opens the room as the page does, and waits until the plug-in is in it. */
    private static String open(Page page, String room, String token) {
        String open = page.exec(PLUGIN, "open", room, token);
        // The lambda runs between polls on the UI thread, where membersOf must be called.
        page.until(() -> VideoService.membersOf(room).contains("watcher"), "the plug-in in " + room);
        return open;
    }

    private static void refresh(Page page, Object parameters) {
        // refresh takes a placeholder 0 and then the parameters; poll lets the posted view change
        // run.
        page.exec(PLUGIN, "refresh", 0, parameters);
        page.poll();
    }

    private static CordovaPlugin plugin(Page page) {
        // appView is a protected field of CordovaActivity, read here by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(page.activity, "appView");
        return appView.getPluginManager().getPlugin(PLUGIN);
    }

    private static boolean keepsScreenOn(Page page) {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Each message's value; a participant event as its event and participantId. */
    private static List<String> values(List<Page.Message> messages) throws JSONException {
        List<String> values = new ArrayList<>();
        for (Page.Message message : messages) {
            // A JSON value such as {"event":"onConnected","participantId":"pilot"} becomes
            // "onConnected pilot", while a plain value such as "open" is kept as it is.
            values.add(message.value().startsWith("{") ? message.json().getString("event") + " "
                    + message.json().getString("participantId") : message.value());
        }
        return values;
    }
}
