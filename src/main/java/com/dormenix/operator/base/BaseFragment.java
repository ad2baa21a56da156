/*
 * Registers the fragment on the default EventBus in onStart and unregisters it in onStop, so
 * subscribers receive events only between start and stop.
 */
package com.dormenix.operator.base;

import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that receives EventBus events while started.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
