/*
 * Hosts two fragments, home and me, that both stay in the layout and are switched by showing one
 * and hiding the other, while the bottom icons, label colours and status bar are restyled to
 * match. The chosen tab is kept in a static field, so a new instance of the activity within the
 * same process reopens on the last tab. On creation it wires the two tab buttons, restarts
 * location updates and, when started with the fromExpire extra set true, opens LoginActivity on
 * top. Login-expiry and logout events clear their sticky copies and start LaunchActivity.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.ValueText;
import app.event.LoginExpireEvent;
import app.event.Placeholder;
import app.core.LocationHelper;

import com.dormenix.operator.LaunchActivity;
import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends TitleBarActivity {
    // 0 = home tab, 1 = me tab
    public static int selectedTab;

    public ImageView homeIcon, meIcon;
    public TextView homeText, meText;

    /**
     * Both fragments must already exist in the layout under fg_home and fg_me; the transaction
     * only toggles their visibility, so each keeps its state across switches. selectedTab is
     * written here, so the choice outlives this instance.
     */
    public final void selectTab(boolean home) {
        Fragment homeFragment = getSupportFragmentManager().findFragmentById(R.id.fg_home);
        Fragment meFragment = getSupportFragmentManager().findFragmentById(R.id.fg_me);

        Fragment selectedFragment;
        Fragment otherFragment;

        if (home) {
            selectedFragment = homeFragment;
            otherFragment = meFragment;
            changeStatusBarColor(R.color.white);
            changeStatusColor(true);
            selectedTab = 0;
        } else {
            selectedFragment = meFragment;
            otherFragment = homeFragment;
            changeStatusBarColor(R.color.status_color_me);
            changeStatusColor(false);
            selectedTab = 1;
        }
        getSupportFragmentManager().beginTransaction().show(selectedFragment).hide(otherFragment).commit();

        if (home) {
            homeIcon.setImageResource(R.drawable.ic_home_active);
            meIcon.setImageResource(R.drawable.ic_me_disactive);
            homeText.setTextColor(getResources().getColor(R.color.home_active));
            meText.setTextColor(getResources().getColor(R.color.home_inactive));
        } else {
            homeIcon.setImageResource(R.drawable.ic_home_disactive);
            meIcon.setImageResource(R.drawable.ic_me_active);
            homeText.setTextColor(getResources().getColor(R.color.home_inactive));
            meText.setTextColor(getResources().getColor(R.color.home_active));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        homeIcon = findViewById(R.id.iv_home);
        meIcon = findViewById(R.id.iv_me);
        homeText = findViewById(R.id.tv_home);
        meText = findViewById(R.id.tv_me);

        findViewById(R.id.ll_home).setOnClickListener(v -> selectTab(true));
        findViewById(R.id.ll_me).setOnClickListener(v -> selectTab(false));
        // Reads the static value instead of defaulting to home, so with selectedTab 1 this calls
        // selectTab(false) and reopens the me tab.
        selectTab(selectedTab == 0);
        LocationHelper.getInstance().restartLocation();

        if (getIntent().getBooleanExtra("fromExpire", false)) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLocation(ValueText msg) {

    }

    @Override
    public void onLoginExpire(LoginExpireEvent loginExpire) {
        // Removing the sticky copy first keeps it from being redelivered to subscribers that
        // register later.
        EventBus.getDefault().removeStickyEvent(loginExpire);
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtra("fromExpire", true);
        startActivity(intent);
    }

    @Override
    public void onLogout(Placeholder logout) {
        // Same as for login expiry, but LaunchActivity is started without the fromExpire extra.
        EventBus.getDefault().removeStickyEvent(logout);
        startActivity(new Intent(this, LaunchActivity.class));
    }
}
