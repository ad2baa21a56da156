// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2;

/** A playback error from SimpleExoPlayer (a MediaPlayer error or a data source that fails to open). */
public final class ExoPlaybackException extends Exception {
    /**
     * Has no error type field, unlike ExoPlayer's.
     */
    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
