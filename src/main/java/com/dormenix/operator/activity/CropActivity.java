/*
 * Hosts a uCrop crop view driven by the standard UCrop intent extras. It loads the input image
 * towards the output URI, sets the target aspect ratio from the X and Y extras, and caps the saved
 * image at 500 by 500 pixels. Pressing the title bar's right action crops and saves a PNG through
 * CropResultCallback. The two setResult methods build result intents in UCrop's extra format.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.main.base.ui.CropResultCallback;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

public class CropActivity extends TitleBarActivity {
    public UCropView cropView;
    public GestureCropImageView cropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float aspectRatioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float aspectRatioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);

        cropView = findViewById(R.id.ucrop);
        cropImageView = cropView.getCropImageView();
        cropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        try {
            // A failure to open the image is logged and handed back as the error result.
            cropImageView.setImageUri(input, output);
        } catch (Exception e) {
            e.printStackTrace();
            setResultError(e);
            finish();
        }

        cropView.getOverlayView().setDimmedColor(getResources().getColor(R.color.white));
        cropImageView.setMaxResultImageSizeX(500);
        cropImageView.setMaxResultImageSizeY(500);
        titleBar.setRightOnClickListener(l -> {
            // For PNG output, Bitmap.compress ignores the quality argument, so the 100 has no
            // effect.
            cropImageView.cropAndSaveImage(Bitmap.CompressFormat.PNG, 100, new CropResultCallback(this));
        });

    }

    /**
     * Puts the throwable under UCrop.EXTRA_ERROR with UCrop.RESULT_ERROR, the shape a UCrop caller
     * reads as a failure.
     */
    public void setResultError(Throwable throwable) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }

    /**
     * Returns RESULT_OK with the output URI, aspect ratio and image size under UCrop's keys. The
     * crop offsets go under the OffsetX and OffsetY string keys, which a caller must read by those
     * exact strings.
     */
    public void setResultUri(Uri uri, float resultAspectRatio, int offsetX, int offsetY, int imageWidth, int imageHeight) {
        setResult(RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, uri)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, resultAspectRatio)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight)
                .putExtra("com.yalantis.ucrop.OffsetX", offsetX)
                .putExtra("com.yalantis.ucrop.OffsetY", offsetY));
    }

}
