// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
// A Room is one member's connection: its name, its own identity and sid, and its view of the others.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Room {
    final String name;
    final String identity;
    final String sid = "PA" + UUID.randomUUID().toString().replace("-", "");
    final Listener listener;
    final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    boolean publishing;

    Room(String name, String identity, Listener listener) {
        this.name = name;
        this.identity = identity;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public void disconnect() {
        VideoService.leave(this);
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);

        void onParticipantReconnecting(Room room, RemoteParticipant remoteParticipant);

        void onParticipantReconnected(Room room, RemoteParticipant remoteParticipant);
    }
}
