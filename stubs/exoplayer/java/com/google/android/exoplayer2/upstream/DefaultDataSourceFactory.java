// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Passed to ExtractorMediaSource; MediaPlayer opens the media itself, so the arguments are unused. */
public final class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
