/*
 * Shows one image: after the view is created, Glide loads imageUrl into the ImageView,
 * center-cropped and then given rounded corners with a radius argument of 4. imageUrl has to be
 * set before onViewCreated runs, since it is read only there.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.image.RoundedCornersTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.dormenix.operator.R;

public class ImageFragment extends Fragment {
    public ImageView imageView;
    public String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.iv_image);
        // The transformations run in order, so the crop fills the view first and the corners are
        // rounded on the cropped bitmap.
        Glide.with(imageView.getContext())
            .load(imageUrl)
            .transform(new CenterCrop(getContext()), new RoundedCornersTransformation(getContext(), 4))
            .into(imageView);
    }
}
