/*
 * Bridges a Cordova web page to a Twilio Video room, showing one remote participant's video in a
 * native view that sits behind a transparent WebView. JavaScript calls execute with "open",
 * "close" or "refresh". "open" connects on a worker thread and keeps its callback as the channel
 * for room events. "close" drops that channel and disconnects. "refresh" toggles the video view's
 * visibility. Room and participant listeners turn Twilio events into JSON messages or the string
 * "dismiss", always through sendToCallback. Those messages are delivered only while a room
 * callback is set.
 */
package com.lanlanix.twiliovideocall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.twilio.video.ConnectOptions;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one room, one video view and one event callback at a time. A second "open" replaces the
 * stored callback and room rather than adding to them.
 */
public class VideoConversationPlugin extends CordovaPlugin {

    private static final String TAG = "VideoConversationPlugin";
    /**
     * Room name and access token from the last "open"; they are saved and restored across activity
     * recreation.
     */
    private String roomId;
    private String token;

    /**
     * Last object received as the second argument of "refresh". It is kept so that "open" can
     * apply it again without new arguments.
     */
    private JSONObject videoViewParameters;

    /**
     * Callback of the most recent execute call of any action, overwritten on every call.
     */
    public CallbackContext callbackContext;
    /**
     * Receives every room event. It is set by "open" or state restore and cleared by "close". Null
     * means events are silently dropped.
     */
    public CallbackContext roomCallbackContext;

    private Room room;
    private CordovaInterface cordova;
    /**
     * Native video view created once in initialize and reused for every room. Its sinks are
     * attached and detached on the UI thread.
     */
    private VideoView videoView;
    private AudioManager audioManager;
    
    /**
     * Participant whose video track was most recently subscribed. It is cleared when that
     * participant leaves, unsubscribes or disables video.
     */
    private RemoteParticipant viewedParticipant;

    public void initialize(CordovaInterface cordova, final CordovaWebView webView){

        super.initialize(cordova, webView);
        this.cordova = cordova;

        // View changes must run on the UI thread. The WebView's parent is cast to FrameLayout so
        // the video view can be stacked beneath it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout appView = (FrameLayout) webView.getView().getParent();
                appView.setBackgroundColor(Color.BLACK);

                videoView = new VideoView(appView.getContext());
                appView.addView(videoView);

                videoView.setVisibility(View.INVISIBLE);
                // The video gets Z 0 and the WebView Z 1 with a transparent background. Page
                // content therefore draws over the video, and the video shows through transparent
                // areas.
                videoView.setZ(0);
                webView.getView().setZ(1);
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
            }
        });

    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException{
        this.callbackContext = callbackContext;

        switch(action){
            case "open":
                openAction(args, callbackContext);
                // An empty array skips argument parsing, so this reapplies the visibility saved by
                // an earlier "refresh". The null callback is safe because refreshAction never uses
                // it.
                refreshAction(new JSONArray(), null);
                break;

            case "close":
                closeAction(args, callbackContext);
                break;

            case "refresh":
                refreshAction(args, callbackContext);
                break;

            default:
                Log.d(TAG, "Received unknown action: " + action + " // args: " + args);
                PluginResult _pluginResult = new PluginResult(PluginResult.Status.OK, action);
                _pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(_pluginResult);
                break;
        }
        return true;
    }

    private void openAction(final JSONArray args, final CallbackContext callbackContext){

        PluginResult _pluginResult = new PluginResult(PluginResult.Status.OK, "open");
        _pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(_pluginResult);

        roomCallbackContext = callbackContext;

        // Connecting runs on Cordova's thread pool instead of the WebView thread that called
        // execute.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                openRoom(args);
            }
        });
    }

    private void closeAction(final JSONArray args, final CallbackContext callbackContext){
        // The callback is cleared before disconnecting. The later onDisconnected event then finds
        // no callback and sends no "dismiss" for a close the page asked for.
        roomCallbackContext = null;

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoom();
            }
        });

        PluginResult _pluginResult = new PluginResult(PluginResult.Status.OK, "close");
        _pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(_pluginResult);
    }

    /**
     * Expects args[1] to be an object with a boolean "visible", for example [x, {"visible":
     * true}]. args[0] is not read here.
     */
    private void refreshAction(final JSONArray args, final CallbackContext callbackContext){

        if(videoView != null) {
            // With one argument or none, the previous parameters stay in force. A malformed second
            // argument is logged and the visibility is left unchanged.
            if (args.length() > 1) {
                try {
                    videoViewParameters = args.getJSONObject(1);
                } catch (JSONException ex) {
                    Log.d(TAG, "Error during refresh: " + ex);
                    return;
                }
            }
        }

        if( videoViewParameters != null ){
            try {
                DisplayMetrics screen = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics( screen );

                // A missing or non-boolean "visible" throws here, so the catch below logs it and
                // the view keeps its current visibility.
                final boolean isVisible = videoViewParameters.getBoolean("visible");

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible) {
                            videoView.setVisibility(View.VISIBLE);
                        } else {
                            videoView.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            } catch( JSONException ex ){
                Log.d(TAG, "Error during refresh: " + ex);
            }
        }
    }

    /**
     * Each result keeps the callback open, so one JavaScript callback receives a stream of
     * messages rather than a single reply.
     */
    private void sendToCallback(String message){
        if(roomCallbackContext != null) {
            PluginResult _pluginResult = new PluginResult(PluginResult.Status.OK, message);
            _pluginResult.setKeepCallback(true);
            roomCallbackContext.sendPluginResult(_pluginResult);
        }
    }

    private void sendToCallback(JSONObject message){
        if(roomCallbackContext != null) {
            PluginResult _pluginResult = new PluginResult(PluginResult.Status.OK, message);
            _pluginResult.setKeepCallback(true);
            roomCallbackContext.sendPluginResult(_pluginResult);
        }
    }

    /**
     * Tells the page to close its call UI. Sent on empty arguments, connect failure, or when the
     * current room disconnects.
     */
    private void dismiss() {
        sendToCallback("dismiss");
    }

    //region openRoom
    public void openRoom(final JSONArray args){

        try {
            Log.d(TAG, "openRoom " + args);

            String room = args.getString(0);
            this.roomId = room;
            token = args.getString(1);

            // An empty name or token ends the call with "dismiss" before any audio or screen
            // setup. Missing entries instead throw JSONException, which is only logged, so no
            // "dismiss" is sent in that case.
            if ("".equals(token) || "".equals(room)) {
                dismiss();
                return;
            }

            // Routes the hardware volume keys to the voice-call stream for the length of the call.
            super.cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            super.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keeps the screen on while connected; disconnectFromRoom clears the same
                    // flag.
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            audioManager = (AudioManager) super.cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);

            connectToRoom(room);
        }
        catch (JSONException ex){
            Log.e(TAG, "Error Joining Room: " + ex);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle savedState = new Bundle();
        savedState.putString("token", this.token);
        savedState.putString("roomId", this.roomId);

        return savedState;
    }

    /**
     * Restores the saved name and token and rebinds room events to the callback Cordova supplies
     * after recreation. It does not reconnect.
     */
    public void onRestoreStateForActivityResult(Bundle savedState, CallbackContext callbackContext) {
        this.token = savedState.getString("token");
        this.roomId = savedState.getString("roomId");
        this.roomCallbackContext = callbackContext;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent){
        super.onActivityResult( requestCode, resultCode, intent );
    }
    //endregion

    //region Video
    private void connectToRoom(String roomId) {
        // The token passed to the builder is the one stored by openRoom, so openRoom must set it
        // before this call. A room still open from an earlier open is left first.
        if (room != null) {
            room.disconnect();
        }
        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(this.token)
            .roomName(roomId);
        // Video.connect returns the Room object right away. Connection success or failure arrives
        // later through roomListener.
        room = Video.connect(cordova.getActivity().getBaseContext(), connectOptionsBuilder.build(), roomListener());
    }

    /**
     * Runs on a worker thread from closeAction. The room field stays set until onDisconnected
     * clears it.
     */
    private void disconnectFromRoom() {
        if (room != null) {
            room.disconnect();
        }

        try {
            super.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch(Exception _closeException){
            Log.e(TAG, "Error Leaving Room: " + _closeException);
        }
    }

    /**
     * A participant with no video tracks yet is announced as "onConnected". One that already has
     * video is not announced here and is reported only as "onStreamerConnected" once its track is
     * subscribed. Either way the participant listener is attached, so track events are received.
     */
    private void addParticipant(RemoteParticipant remoteParticipant) {
        if (remoteParticipant.getRemoteVideoTracks().isEmpty()) {

            try {
                JSONObject message = new JSONObject();
                message.put("event", "onConnected");
                message.put("participantId", remoteParticipant.getIdentity());
                message.put("participantSid", remoteParticipant.getSid());
                sendToCallback(message);
            } catch (JSONException ex) {
                Log.d(TAG, "Error addParticipant: " + ex);
            }
        }

        remoteParticipant.setListener(participantListener());
    }

    /**
     * Each event message has the shape {"event": name, "participantId": identity,
     * "participantSid": sid}. This one is sent when a participant's video track is subscribed.
     */
    private void sendOnStreamerConnected(RemoteParticipant remoteParticipant){
        try {
            JSONObject message = new JSONObject();
            message.put("event", "onStreamerConnected");
            message.put("participantId", remoteParticipant.getIdentity());
            message.put("participantSid", remoteParticipant.getSid());
            sendToCallback(message);
        } catch (JSONException ex){
            Log.d(TAG, "Error addParticipant: " + ex);
        }
    }

    /**
     * Reports that a single participant is reconnecting. Room-level reconnection is only logged.
     */
    private void sendOnReconnecting(RemoteParticipant remoteParticipant){
        try {
            JSONObject message = new JSONObject();
            message.put("event", "onReconnecting");
            message.put("participantId", remoteParticipant.getIdentity());
            message.put("participantSid", remoteParticipant.getSid());
            sendToCallback(message);
        } catch (JSONException ex){
            Log.d(TAG, "Error addParticipant: " + ex);
        }
    }

    private void sendOnReconnected(RemoteParticipant remoteParticipant){
        try {
            JSONObject message = new JSONObject();
            message.put("event", "onReconnected");
            message.put("participantId", remoteParticipant.getIdentity());
            message.put("participantSid", remoteParticipant.getSid());
            sendToCallback(message);
        } catch (JSONException ex){
            Log.d(TAG, "Error addParticipant: " + ex);
        }
    }

    /**
     * Sends "onDisconnected" for the participant who left; the viewed-participant reset is done by
     * the caller.
     */
    private void removeParticipant(RemoteParticipant remoteParticipant) {
        try {
            JSONObject message = new JSONObject();
            message.put("event", "onDisconnected");
            message.put("participantId", remoteParticipant.getIdentity());
            message.put("participantSid", remoteParticipant.getSid());
            sendToCallback(message);
        } catch (JSONException ex){
            Log.d(TAG, "Error addParticipant: " + ex);
        }
    }


    //region roomListener
    private Room.Listener roomListener() {
        // Each connectToRoom call builds a new listener. Events from an earlier room still reach
        // this code, which is why onDisconnected compares rooms.
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Participants already in the room on arrival are handled here. Those who join
                // later come through onParticipantConnected.
                for (RemoteParticipant participant : room.getRemoteParticipants()) {
                    addParticipant(participant);
                }

                Log.i(TAG, "Connected to " + room.getName());
            }

            @Override
            public void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException) {
                Log.i(TAG, "Reconnecting to " + room.getName());
            }

            @Override
            public void onReconnected(@NonNull Room room) {
                Log.i(TAG, "Reconnected to " + room.getName());
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                Log.e(TAG, "Failed to connect to " + room.getName(), e);
                // A failed connect is reported to the page the same way as an ended call.
                dismiss();
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // The room is cleared here rather than in disconnectFromRoom. After that, a later
                // close has nothing to disconnect, and "dismiss" is sent only if a room callback
                // is still set. A room that a later open replaced touches neither.
                if (room == VideoConversationPlugin.this.room) {
                    VideoConversationPlugin.this.room = null;
                    dismiss();
                }
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                addParticipant(remoteParticipant);
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                removeParticipant(remoteParticipant);
                // Compared by reference, so this only clears the field when that exact participant
                // object was the viewed one.
                if (remoteParticipant == viewedParticipant) {
                    viewedParticipant = null;
                }
            }

            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }

            @Override
            public void onParticipantReconnecting(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant) {
                sendOnReconnecting(remoteParticipant);
            }

            @Override
            public void onParticipantReconnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant) {
                sendOnReconnected(remoteParticipant);
            }
        };
    }
    //endregion

    //region participantListener
    private RemoteParticipant.Listener participantListener(){
        return new RemoteParticipant.Listener() {

            @Override
            public void onAudioTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onAudioTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull TwilioException twilioException) {
            }

            @Override
            public void onAudioTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onDataTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull TwilioException twilioException) {

            }

            @Override
            public void onDataTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {

            }


            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, final RemoteVideoTrack remoteVideoTrack) {

                // The latest subscribed video track becomes the viewed one, and its owner is
                // announced before the frames are attached.
                viewedParticipant = remoteParticipant;
                sendOnStreamerConnected(viewedParticipant);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Attaching the view as a sink starts rendering; ASPECT_FILL fills the
                        // view and may crop the edges.
                        remoteVideoTrack.addSink(videoView);
                        videoView.setVideoScaleType(VideoScaleType.ASPECT_FILL);
                    }
                });
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, final RemoteVideoTrack remoteVideoTrack) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Detaching is also done on the UI thread, matching how the sink was
                        // attached.
                        remoteVideoTrack.removeSink(videoView);
                    }
                });

                if (remoteParticipant == viewedParticipant) {
                    viewedParticipant = null;
                }
            }

            @Override
            public void onAudioTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                // Disabling video clears only the viewed participant. The sink stays attached
                // because the track is still subscribed.
                if (remoteParticipant == viewedParticipant) {
                    viewedParticipant = null;
                }
            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

        };
    }
    //endregion
    //endregion
}
