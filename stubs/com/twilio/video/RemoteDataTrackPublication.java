// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
package com.twilio.video;

public class RemoteDataTrackPublication {
}
