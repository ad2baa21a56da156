/*
 * Adds two behaviours to BaseActivity. It wires an optional title bar's back icon after each
 * setContentView, and it finishes on two sticky EventBus events while registered between onStart
 * and onStop.
 */
package com.dormenix.operator.base;

import app.event.LoginExpireEvent;
import app.event.Placeholder;

import com.dormenix.operator.R;
import com.dormenix.operator.components.TitleBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen with an optional TitleBar (id title_bar) whose left icon goes back. It receives EventBus
 * events while started; on login expiry or logout it closes, down to MainActivity, which
 * relaunches the app.
 */
public class TitleBarActivity extends BaseActivity {
    public TitleBar titleBar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after inflation; a layout without this id leaves titleBar null and sets no
        // listener.
        titleBar = findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setLeftOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky, so a screen that starts after the event was posted still receives it on register and
     * finishes, for as long as the event stays posted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoginExpire(LoginExpireEvent loginExpire) {
        finish();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLogout(Placeholder logout) {
        finish();
    }
}
