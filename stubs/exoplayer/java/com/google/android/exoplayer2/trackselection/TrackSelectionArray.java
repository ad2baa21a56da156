// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2.trackselection;

/** Only named by Player.EventListener#onTracksChanged; this stand-in never sends it. */
public final class TrackSelectionArray {
}
