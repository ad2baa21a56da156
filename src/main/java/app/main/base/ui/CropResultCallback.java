/*
 * Bridges uCrop's save callback to CropActivity. On success it records the saved Uri, aspect ratio
 * and size as the activity result, and on failure the error. Either way it finishes, so the
 * caller's onActivityResult receives it.
 */
package app.main.base.ui;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.dormenix.operator.activity.CropActivity;
import com.yalantis.ucrop.callback.BitmapCropCallback;

/**
 * Hands the saved crop (or its error) back to CropActivity's result and closes it.
 */
public class CropResultCallback implements BitmapCropCallback {
    public final CropActivity activity;

    public CropResultCallback(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
        // uCrop 2.2.0 reports no crop offsets, so they are given as 0.
        activity.setResultUri(resultUri, activity.cropImageView.getTargetAspectRatio(), 0, 0, imageWidth, imageHeight);
        // The result is set before finishing, so it exists by the time the activity closes.
        activity.finish();
    }

    @Override
    public void onCropFailure(@NonNull Throwable t) {
        activity.setResultError(t);
        activity.finish();
    }
}
