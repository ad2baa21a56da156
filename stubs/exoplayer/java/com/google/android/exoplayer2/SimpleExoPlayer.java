// Stand-in for the ExoPlayer 2 API (which Maven Central lacks), used so components.VideoView
// compiles and plays through android.media.MediaPlayer. Holds only what VideoView uses.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays an ExtractorMediaSource's Uri with one android.media.MediaPlayer. Listeners hear, on the
 * main thread, onTimelineChanged and onPlayerStateChanged(.., STATE_READY) once prepared,
 * onPlayerStateChanged(.., STATE_ENDED) at completion, onPlayerStateChanged again when
 * playWhenReady changes while ready or ended, and onPlayerError for MediaPlayer errors.
 * Positions and durations are in ms; getDuration() is -1 (MediaPlayer's "unknown") until prepared.
 */
public class SimpleExoPlayer {
    // Internal states besides Player.STATE_READY and Player.STATE_ENDED; listeners are not told.
    private static final int IDLE = 1;
    private static final int PREPARING = 2;
    private static final int TIMELINE_CHANGE_REASON_PREPARED = 0;

    private interface Event {
        void sendTo(Player.EventListener listener);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer; // null once released
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    private int state = IDLE;
    private boolean playWhenReady;
    private long position; // used while not prepared: where to start, or where it stopped

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    SimpleExoPlayer(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            state = Player.STATE_READY;
            if (position > 0) {
                mp.seekTo((int) position);
            }
            if (playWhenReady) {
                mp.start();
            }
            // The Timeline is empty and the manifest null, whereas ExoPlayer passes the prepared
            // media's real timeline and manifest.
            send(l -> l.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_PREPARED));
            sendState();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            state = Player.STATE_ENDED;
            sendState();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + ", extra " + extra, null));
            return true;
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Replaces any current media with the source's Uri and prepares it asynchronously from 0. */
    public void prepare(ExtractorMediaSource mediaSource) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.reset();
        state = IDLE;
        position = 0;
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri());
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // When prepare is called on the main thread, this error reaches listeners before
            // prepare returns, whereas ExoPlayer reports source errors later, through its event
            // handler.
            fail(new ExoPlaybackException("Cannot open " + mediaSource.getUri(), e));
            return;
        }
        if (surfaceReady) {
            mediaPlayer.setDisplay(surfaceHolder); // reset() dropped the earlier one
        }
        state = PREPARING;
        mediaPlayer.prepareAsync();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && state == Player.STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            sendState();
        }
    }

    /** Seeks now when prepared (leaving STATE_ENDED for STATE_READY), else once prepared. */
    public void seekTo(long positionMs) {
        if (mediaPlayer != null && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            // No onPositionDiscontinuity or onSeekProcessed follows, unlike ExoPlayer, which sends
            // both after a seek.
            mediaPlayer.seekTo((int) positionMs);
            if (state == Player.STATE_ENDED) {
                state = Player.STATE_READY;
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                sendState();
            }
        } else {
            position = positionMs;
        }
    }

    public long getCurrentPosition() {
        if (mediaPlayer != null && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            return mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    public long getDuration() {
        if (mediaPlayer != null && (state == Player.STATE_READY || state == Player.STATE_ENDED)) {
            return mediaPlayer.getDuration();
        }
        // ExoPlayer returns C.TIME_UNSET for an unknown duration, not -1.
        return -1;
    }

    /** Stops and drops the media; prepare must be called again. reset also sets the position to 0. */
    public void stop(boolean reset) {
        if (mediaPlayer == null) {
            return;
        }
        position = reset ? 0 : getCurrentPosition();
        mediaPlayer.reset();
        // No state change is sent here, whereas ExoPlayer reports STATE_IDLE after a stop.
        state = IDLE;
    }

    public void release() {
        if (mediaPlayer == null) {
            return;
        }
        setVideoSurfaceHolder(null);
        mediaPlayer.release();
        mediaPlayer = null;
        state = IDLE;
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Called by PlayerView: shows the video on the holder's surface while it exists (null detaches). */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        boolean wasShowing = surfaceReady;
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = holder;
        surfaceReady = false;
        if (holder != null) {
            holder.addCallback(surfaceCallback);
            Surface surface = holder.getSurface();
            surfaceReady = surface != null && surface.isValid();
        }
        if (mediaPlayer != null && (surfaceReady || wasShowing)) {
            mediaPlayer.setDisplay(surfaceReady ? holder : null);
        }
    }

    private void fail(ExoPlaybackException error) {
        // Only onPlayerError is sent, whereas ExoPlayer also reports the move to STATE_IDLE
        // through onPlayerStateChanged.
        state = IDLE;
        send(l -> l.onPlayerError(error));
    }

    private void sendState() {
        boolean playWhenReady = this.playWhenReady;
        int state = this.state;
        send(l -> l.onPlayerStateChanged(playWhenReady, state));
    }

    /** Delivers at once on the main thread, else posts to it. */
    private void send(Event event) {
        Runnable delivery = () -> {
            for (Player.EventListener listener : listeners) {
                event.sendTo(listener);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            mainHandler.post(delivery);
        }
    }
}
