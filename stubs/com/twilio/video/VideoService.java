// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
// The service side, in memory: it grants tokens, keeps rooms by name and lets the example and the tests
// play the other participants. Each change to a room, and each listener call, runs on the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class VideoService {
    private static final Map<String, String> identities = new ConcurrentHashMap<>();
    private static final Map<String, List<Room>> rooms = new HashMap<>();

    private VideoService() {}

    /** Grants a token: a connection with it joins as this identity. */
    public static String grantToken(String identity) {
        String token = "AT" + UUID.randomUUID();
        identities.put(token, identity);
        return token;
    }

    /** Has an identity join a room; the other calls here take the connection it returns. */
    public static Room join(String roomName, String identity) {
        Room member = new Room(roomName, identity, null);
        onMain(() -> enter(member));
        return member;
    }

    static Room connect(ConnectOptions options, Room.Listener listener) {
        String identity = identities.get(options.token);
        Room room = new Room(options.roomName, identity, listener);
        onMain(() -> {
            if (identity == null) {
                listener.onConnectFailure(room, new TwilioException("Access token not granted"));
            } else {
                enter(room);
            }
        });
        return room;
    }

    public static void publishVideo(Room member) {
        onMain(() -> {
            if (member.publishing) return;
            member.publishing = true;
            toOthers(member, (other, participant) -> {
                RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication();
                participant.videoTracks.add(publication);
                if (participant.listener == null) return;
                participant.listener.onVideoTrackPublished(participant, publication);
                participant.listener.onVideoTrackSubscribed(participant, publication, publication.track);
            });
        });
    }

    public static void unpublishVideo(Room member) {
        onMain(() -> {
            member.publishing = false;
            toOthers(member, (other, participant) -> {
                for (RemoteVideoTrackPublication publication : participant.videoTracks) {
                    if (participant.listener == null) continue;
                    participant.listener.onVideoTrackUnsubscribed(participant, publication, publication.track);
                    participant.listener.onVideoTrackUnpublished(participant, publication);
                }
                participant.videoTracks.clear();
            });
        });
    }

    public static void setVideoEnabled(Room member, boolean enabled) {
        onMain(() -> toOthers(member, (other, participant) -> {
            for (RemoteVideoTrackPublication publication : participant.videoTracks) {
                if (participant.listener == null) continue;
                if (enabled) {
                    participant.listener.onVideoTrackEnabled(participant, publication);
                } else {
                    participant.listener.onVideoTrackDisabled(participant, publication);
                }
            }
        }));
    }

    public static void reconnect(Room member) {
        onMain(() -> toOthers(member, (other, participant) -> {
            other.listener.onParticipantReconnecting(other, participant);
            other.listener.onParticipantReconnected(other, participant);
        }));
    }

    /** Ends a room: each member is disconnected with an error. */
    public static void endRoom(String roomName) {
        onMain(() -> {
            for (Room member : rooms.getOrDefault(roomName, new ArrayList<>())) {
                if (member.listener != null) member.listener.onDisconnected(member, new TwilioException("Room completed"));
            }
            rooms.remove(roomName);
        });
    }

    /** The identities in a room; call it on the main looper. */
    public static List<String> membersOf(String roomName) {
        List<String> identities = new ArrayList<>();
        for (Room member : rooms.getOrDefault(roomName, new ArrayList<>())) identities.add(member.identity);
        return identities;
    }

    /** The tracks of a member's video that connections subscribed to; call it on the main looper. */
    public static List<RemoteVideoTrack> videoTracksOf(Room member) {
        List<RemoteVideoTrack> tracks = new ArrayList<>();
        toOthers(member, (other, participant) -> {
            for (RemoteVideoTrackPublication publication : participant.videoTracks) tracks.add(publication.track);
        });
        return tracks;
    }

    static void leave(Room member) {
        onMain(() -> {
            List<Room> members = rooms.getOrDefault(member.name, new ArrayList<>());
            if (!members.contains(member)) return;
            toOthers(member, (other, participant) -> {
                other.remoteParticipants.remove(participant);
                other.listener.onParticipantDisconnected(other, participant);
            });
            members.remove(member);
            if (member.listener != null) member.listener.onDisconnected(member, null);
        });
    }

    /** Only connections with a listener keep a view of the others. */
    private static void enter(Room joiner) {
        List<Room> members = rooms.computeIfAbsent(joiner.name, name -> new ArrayList<>());
        for (Room member : joiner.listener == null ? new ArrayList<Room>() : members) {
            RemoteParticipant participant = new RemoteParticipant(member);
            if (member.publishing) participant.videoTracks.add(new RemoteVideoTrackPublication());
            joiner.remoteParticipants.add(participant);
        }
        members.add(joiner);
        if (joiner.listener != null) joiner.listener.onConnected(joiner);
        for (RemoteParticipant participant : joiner.remoteParticipants) {
            for (RemoteVideoTrackPublication publication : participant.videoTracks) {
                if (participant.listener != null) participant.listener.onVideoTrackSubscribed(participant, publication, publication.track);
            }
        }
        for (Room other : members) {
            if (other == joiner || other.listener == null) continue;
            RemoteParticipant arrived = new RemoteParticipant(joiner);
            other.remoteParticipants.add(arrived);
            other.listener.onParticipantConnected(other, arrived);
        }
    }

    /** Calls event with each other connection in the member's room that has a view of it, and that view. */
    private static void toOthers(Room member, BiConsumer<Room, RemoteParticipant> event) {
        for (Room other : new ArrayList<>(rooms.getOrDefault(member.name, new ArrayList<>()))) {
            other.remoteParticipants.stream().filter(participant -> participant.member == member).findFirst()
                    .ifPresent(participant -> event.accept(other, participant));
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
