/*
 * Keeps DetailActivity's dot row in step with its ViewPager: on each page selection every dot is
 * reset, and only the dot whose index equals the page position turns active.
 */
package app.main.base.ui;

import android.support.v4.view.ViewPager;

import com.dormenix.operator.R;
import com.dormenix.operator.activity.DetailActivity;

/**
 * Marks the dot of the selected image page active and the others inactive.
 */
public class IndicatorPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final DetailActivity activity;

    public IndicatorPageChangeListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // A position that has no dot leaves all dots inactive.
        for (int i = 0; i < activity.indicatorLayout.getChildCount(); i++) {
            activity.indicatorLayout.getChildAt(i).setBackgroundResource(i == position
                    ? R.drawable.shape_indicator_active : R.drawable.shape_indicator_inactive);
        }
    }
}
