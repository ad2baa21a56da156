/*
 * Glide target that wraps each loaded bitmap in a circular RoundedBitmapDrawable before putting it
 * on the ImageView.
 */
package app.image;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Shows a loaded avatar as a circle.
 */
public class AvatarTarget extends BitmapImageViewTarget {

    public AvatarTarget(ImageView view) {
        super(view);
    }

    /**
     * For list rows: Glide keeps the request on the view, so a recycled row drops the old load.
     */
    public AvatarTarget(RecyclerView.ViewHolder holder, ImageView view) {
        // The holder is not kept; this form behaves exactly like the one-argument constructor.
        this(view);
    }

    @Override
    protected void setResource(Bitmap resource) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), resource);
        // setCircular sets the corner radius to half the bitmap's shorter side, so a square image
        // comes out as a full circle.
        drawable.setCircular(true);
        view.setImageDrawable(drawable);
    }
}
