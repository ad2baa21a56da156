// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Has no player methods and no STATE_IDLE or STATE_BUFFERING, unlike ExoPlayer's Player, and
 * SimpleExoPlayer here does not implement it.
 */
public interface Player {
    /** The player is prepared and can play at once from its position. */
    int STATE_READY = 3;
    /** The player has played to the end of its media. */
    int STATE_ENDED = 4;

    /** Player events; every method has an empty default, so an implementer overrides only what it needs. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }
}
