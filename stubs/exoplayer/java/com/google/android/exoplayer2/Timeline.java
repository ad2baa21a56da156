// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2;

/** Handed to Player.EventListener#onTimelineChanged when SimpleExoPlayer has prepared a source. */
public final class Timeline {
    /**
     * Holds no windows or periods, unlike ExoPlayer's.
     */
    Timeline() {
    }
}
