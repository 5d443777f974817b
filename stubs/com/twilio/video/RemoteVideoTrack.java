// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {
    private final List<VideoView> sinks = new ArrayList<>();

    public void addSink(VideoView sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoView sink) {
        sinks.remove(sink);
    }

    /** Service side: the views this track renders into. */
    public List<VideoView> getSinks() {
        return sinks;
    }
}
