// Stand-in for the video_player_android plugin's Pigeon messages (not the real plugin).
package io.flutter.plugins.videoplayer;

public class Messages {
    /** Error with a code, a message and details, as the Dart side receives it. */
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** Arguments of create: the media uri. */
    public static final class CreateMessage {
        public String uri;
    }
}
