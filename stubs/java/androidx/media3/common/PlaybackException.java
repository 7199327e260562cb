// Stand-in for androidx.media3.common.PlaybackException (Media3): why a player stopped with an error.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
