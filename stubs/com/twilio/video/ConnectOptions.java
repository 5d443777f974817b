// Stand-in for the Twilio Video SDK and service (com.twilio:video-android is not served here); see README.md.
package com.twilio.video;

public class ConnectOptions {
    final String token;
    final String roomName;

    private ConnectOptions(Builder builder) {
        token = builder.token;
        roomName = builder.roomName;
    }

    public static class Builder {
        private final String token;
        private String roomName;

        public Builder(String token) {
            this.token = token;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
