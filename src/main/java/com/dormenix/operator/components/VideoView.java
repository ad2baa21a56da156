/*
 * Wraps an ExoPlayer in a player view with its own control bar: a play/pause button, elapsed and
 * total time, a seek bar, and a fullscreen button that passes the URL and position to
 * VideoActivity. A Handler drives two timers: a self-rescheduling 250 ms tick that copies the
 * player position into the time label and seek bar, and a 3 s delayed message that hides the
 * controls. The player listener sets the duration once media is ready, applies any position stored
 * by setCurrent, and at the end stops, shows the controls and prepares the same URL again, paused.
 * Callers set autoPlay and a start position before setVideoUrl, and call release() to stop the
 * tick and free the player.
 */
package com.dormenix.operator.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dormenix.operator.R;
import com.dormenix.operator.activity.VideoActivity;

public class VideoView extends FrameLayout {
    /**
     * Told whenever the control bar appears or disappears, whether by tap, auto-hide or playback
     * ending.
     */
    public interface ControllerListener {
        void onControlsShown();

        void onControlsHidden();
    }

    public ImageView playButton;
    public TextView playedTime;
    public TextView durationTime;
    public SeekBar progressBar;
    public LinearLayout controls;
    public ImageView fullscreenButton;

    public boolean autoPlay;

    //视频播放器
    public SimpleExoPlayer player;
    public String videoUrl = "";
    /**
     * -1 means no position is waiting; any other value is applied at the next STATE_READY and then
     * reset.
     */
    public int pendingSeek = -1;

    public ControllerListener controllerListener;

    public void setControllerListener(ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // 注入视频布局
        LayoutInflater.from(context).inflate(R.layout.layout_video_view, this);


        // The player is created in the constructor, so each VideoView holds one until release() is
        // called.
        player = ExoPlayerFactory.newSimpleInstance(context);
        player.addListener(playerListener);
        PlayerView playerView = findViewById(R.id.pv_video);
        playerView.setPlayer(player);

        this.controls = findViewById(R.id.ll_controller);
        this.playButton = findViewById(R.id.iv_action);
        this.fullscreenButton = findViewById(R.id.iv_fullscreen);
        this.playedTime = findViewById(R.id.tv_played);
        this.durationTime = findViewById(R.id.tv_duration);
        this.progressBar = findViewById(R.id.sb_progress);

        View videoArea = findViewById(R.id.fl_video); // 视频区域
        // A tap on the video toggles the controls; showing them through showControls(true) also
        // schedules the 3 s auto-hide.
        videoArea.setOnClickListener(view -> {
            if (controls.getVisibility() == VISIBLE) {
                controls.setVisibility(INVISIBLE);
                playButton.setVisibility(INVISIBLE);

                if (controllerListener != null) {
                    controllerListener.onControlsHidden();
                }
            } else {
                showControls(true);
            }
        });

        this.playButton.setOnClickListener(view -> {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                // While paused the pending auto-hide is cancelled so the controls stay visible.
                handler.removeMessages(MSG_HIDE_PLAY);
                playButton.setImageResource(R.drawable.ic_play_circle_outline_24px);
            } else {
                // A video that has played to its end starts again from the beginning; a paused
                // one resumes where it stopped.
                if (player.getCurrentPosition() >= player.getDuration()) {
                    player.seekTo(0);
                }
                player.setPlayWhenReady(true);
                // Controls hide 3 s after playback starts unless something cancels the message
                // first.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_PLAY), 3000);
                playButton.setImageResource(R.drawable.ic_pause_circle_outline_24px);
            }
        });

        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the tick's own setProgress calls would otherwise seek the
                // player to where it already is. Progress is in ms because the max is set to the
                // duration in ms.
                if (fromUser){
                    if (VideoView.this.player != null) {
                        VideoView.this.player.seekTo(seekBar.getProgress());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fullscreenButton.setOnClickListener(view -> {
            // There is nothing to hand over before a URL has been set.
            if (TextUtils.isEmpty(videoUrl) || player == null) {
                return;
            }
            // getContext() must be an Activity for the cast below; the hosting Activity receives
            // the result under request code 109.
            Intent intent = new Intent(getContext(), VideoActivity.class);
            //传递视频URL
            intent.putExtra("url", videoUrl);
            //设置进度条位置
            intent.putExtra("current", (int) player.getCurrentPosition());
            ((Activity) getContext()).startActivityForResult(intent, 109);

            //暂停播放
            player.setPlayWhenReady(false);
            // Playback here pauses while the fullscreen screen plays, and the controls stay
            // visible.
            handler.removeMessages(MSG_HIDE_PLAY);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_24px);
        });

        // 更新播放中的时间
        handler.sendMessage(handler.obtainMessage(MSG_PLAY_TIME));
    }

    /**
     * Message codes for the handler: auto-hide of the controls, and the periodic time update.
     */
    private final static int MSG_HIDE_PLAY = 1;
    private final static int MSG_PLAY_TIME = 2;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_PLAY:
                    hideControls(VideoView.this);
                    break;
                case MSG_PLAY_TIME:
                    // Position is read as whole milliseconds, the same unit as the seek bar's max.
                    int positionMs = (int) player.getCurrentPosition();
                    playedTime.setText(formatTime(positionMs));
                    progressBar.setProgress(positionMs);

                    // 每250毫秒更新一次
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_PLAY_TIME), 250);
                    break;
                default:
                    break;
            }
        }
    };

    //播放器事件监听
    public Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY) {
                //设置总时长
                int time = (int) VideoView.this.player.getDuration();
                if(time!=-1){
                    VideoView.this.progressBar.setMax(time);
                    VideoView.this.durationTime.setText(formatTime(time));
                }
                if (VideoView.this.pendingSeek != -1) {
                    // Applied only once media is ready so the seek lands in loaded content;
                    // resetting to -1 stops later READY events from seeking again.
                    VideoView.this.player.seekTo(VideoView.this.pendingSeek);
                    VideoView.this.pendingSeek = -1;
                }
                //播放时显示暂停图标，并延时隐藏控制栏
                if (playWhenReady) {
                    // Each READY while playing restarts the 3 s hide timer and shows the pause
                    // icon.
                    handler.removeMessages(MSG_HIDE_PLAY);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_PLAY), 3000);
                    playButton.setImageResource(R.drawable.ic_pause_circle_outline_24px);
                }
            } else if (playbackState == Player.STATE_ENDED) {
                //播放完成之后停止播放   true表示重置参数
                VideoView.this.player.stop(true);
                // false leaves the controls up with no auto-hide, so the replay button stays
                // reachable.
                VideoView.this.showControls(false);
                playButton.setImageResource(R.drawable.ic_play_circle_outline_24px);

                // stop(true) above drops the media, so it is prepared again paused, from 0. The
                // next play press starts it.
                if (!TextUtils.isEmpty(videoUrl)) {
                    //重新准备视频，以便从头播放
                    VideoView.this.player.setPlayWhenReady(false);
                    // Same source setup as setVideoUrl: an extractor source plays a progressive
                    // file from the URL, fetched with a user agent built from the app's ID.
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "com.dormenix.operator"), bandwidthMeter);
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(videoUrl), dataSourceFactory, extractorsFactory, null, null);
                    VideoView.this.player.prepare(mediaSource);
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    @SuppressLint("DefaultLocale")
    public final String formatTime(int ms) {
        // Integer division truncates to whole seconds and minutes are not wrapped into hours.
        // Example: 125900 ms gives 125 s, shown as "02:05"; 3725000 ms gives "62:05".
        int second = Math.round(ms / 1000);
        int minute = second / 60;
        second %= 60;

        return String.format("%02d:%02d", minute, second);
    }

    public void hideFullscreenButton() {
        fullscreenButton.setVisibility(GONE);
    }

    public final void showControls(boolean autoHide) {
        // Removing any pending hide first means repeated calls restart the 3 s timer instead of
        // stacking messages.
        handler.removeMessages(MSG_HIDE_PLAY);
        if (autoHide) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_PLAY), 3000);
        }
        controls.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);

        if (controllerListener != null) {
            controllerListener.onControlsShown();
        }
    }

    /**
     * Static and given the view explicitly; the handler calls it with VideoView.this.
     */
    public static void hideControls(VideoView videoView) {
        videoView.controls.setVisibility(INVISIBLE);
        videoView.playButton.setVisibility(INVISIBLE);
        if (videoView.controllerListener != null) {
            videoView.controllerListener.onControlsHidden();
        }
    }

    /**
     * 停止消息处理并且销毁player
     */
    public void release() {
        // A null token removes every queued message, which stops both the 250 ms tick that reads
        // the player and any pending auto-hide.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
        }
    }

    public int getCurrent() {
        return (int) player.getCurrentPosition();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setCurrent(int current) {
        // Only stored; the seek happens at the next STATE_READY, so it can be set before or right
        // after setVideoUrl.
        pendingSeek = current;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
        // autoPlay is read here, so setAutoPlay must be called before setVideoUrl to take effect.
        player.setPlayWhenReady(autoPlay);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "com.dormenix.operator"), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
        // prepare starts loading; duration, seek bar max and any pending seek follow when the
        // player reports STATE_READY.
        player.prepare(mediaSource);
    }
}
