/*
 * Holds the process-wide Application in a static field and registers it on the default EventBus,
 * so it receives app-wide events on the main thread. Login and profile results are written to the
 * shared preferences held by PrefsStore, where other code reads the token, names, avatar URL and
 * two limit numbers. Login-expiry and failure events only show a short toast.
 */
package com.dormenix.operator;

import android.app.Application;
import android.widget.Toast;

import app.core.PrefsStore;
import app.event.CountedFlag;
import app.event.EmptyHolder;
import app.event.LoginExpireEvent;
import app.event.SingleText;
import app.event.TitledText;

import com.dormenix.operator.api.bean.PrefResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class App extends Application {

    /**
     * Set in onCreate, so it is null until the platform has created the Application and any static
     * access must come after that.
     */
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // It is never unregistered, since the Application lives as long as the process.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginExpire(LoginExpireEvent event) {
        Toast.makeText(App.instance, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPref(PrefResult pref) {
        // Each field goes through its own editor and is applied asynchronously. A null field from
        // the result clears that key, because SharedPreferences treats putString with null as a
        // remove.
        PrefsStore.getInstance().prefs.edit()
                .putString("username", pref.name)
                .apply();
        PrefsStore.getInstance().prefs.edit()
                .putString("orgName", pref.orgName)
                .apply();
        PrefsStore.getInstance().prefs.edit()
                .putString("enterpriseName", pref.enterpriseName)
                .apply();
        PrefsStore.getInstance().prefs.edit()
                .putString("user_avatar", pref.avatar)
                .apply();
        PrefsStore.getInstance().putInt("productCodeLimitNum", pref.productCodeLimitNum);
        PrefsStore.getInstance().putInt("setCodeLimitNum", pref.setCodeLimitNum);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvatar(CountedFlag data) {
        // Only a successful event with requestId 666 is taken as an avatar update; its label is the
        // new URL. Every other CountedFlag is ignored here.
        if (data.requestId == 666 && data.ok) {
            String avatar = data.label;
            PrefsStore.getInstance().prefs.edit()
                    .putString("user_avatar", avatar).
                    apply();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(TitledText data) {
        // The token is the event's text and overwrites any token stored before.
        String token = data.text;
        PrefsStore.getInstance().prefs.edit()
                .putString("token", token)
                .apply();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailure(SingleText result) {
        // Any SingleText posted on the bus ends up here, so its text must already be fit to show
        // the user.
        Toast.makeText(this, result.text, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailure(EmptyHolder holder) {
        // An EmptyHolder carries no detail, so a fixed network-error message is shown instead.
        Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
    }
}
