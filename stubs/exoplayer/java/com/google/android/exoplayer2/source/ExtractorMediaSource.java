// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/** The media SimpleExoPlayer#prepare plays: only its Uri is used, as MediaPlayer's data source. */
public final class ExtractorMediaSource {
    private final Uri uri;

    /** eventHandler and eventListener are unused (VideoView passes null for both). */
    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        // Both factories are ignored, whereas ExoPlayer's uses them to open and parse the media.
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
