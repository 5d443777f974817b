// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
package com.twilio.video;

import android.content.Context;

public final class Video {
    private Video() {}

    /** Joins the room the options name, as the identity the token was granted for. */
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        return VideoService.connect(options, listener);
    }
}
