/*
 * Plays the video at the intent's "url" full screen, starting from the "current" extra (-1 when
 * absent). The back button returns the player's current position as the "result" extra with
 * RESULT_OK. Its visibility follows the player's controls through the ControllerListener
 * callbacks.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dormenix.operator.R;
import com.dormenix.operator.base.BaseActivity;
import com.dormenix.operator.components.VideoView;

public class VideoActivity extends BaseActivity implements VideoView.ControllerListener {

    public VideoView videoView;
    public String videoUrl;
    public ImageView backButton;
    public int currentPosition = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags are set before setContentView, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_video);
        Intent intent = getIntent();
        if (intent != null) {
            videoUrl = intent.getStringExtra("url");
            currentPosition = intent.getIntExtra("current", -1);
        }
        videoView = findViewById(R.id.videoView);
        videoView.hideFullscreenButton();
        videoView.setControllerListener(this);
        // Playback starts by itself once the URL is set.
        videoView.setAutoPlay(true);
        videoView.setCurrent(currentPosition);
        videoView.setVideoUrl(videoUrl);

        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("result", videoView.getCurrent());
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // The player is released and the field is cleared when the screen is destroyed.
            videoView.release();
            videoView = null;
        }
    }

    @Override
    public void onControlsHidden() {
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onControlsShown() {
        backButton.setVisibility(View.VISIBLE);
    }
}
