// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
