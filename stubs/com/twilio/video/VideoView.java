// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
// A plain view: the video renderer is not rebuilt.
package com.twilio.video;

import android.content.Context;
import android.view.View;

public class VideoView extends View {
    private VideoScaleType videoScaleType;

    public VideoView(Context context) {
        super(context);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }
}
