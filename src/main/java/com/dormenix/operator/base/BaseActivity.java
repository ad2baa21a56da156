/*
 * Gives each screen that extends it a white status bar with dark icons on Android 6.0 and later,
 * set once in onCreate. Subclasses can then change the bar colour or switch the icon contrast. All
 * three methods act on the activity's window and do nothing below API 23, where
 * Context.getColor(int) and the light status bar flag don't exist.
 */
package com.dormenix.operator.base;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dormenix.operator.R;

/**
 * 通用的父类
 */
public class BaseActivity extends AppCompatActivity {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //改变状态栏背景颜色
        changeStatusBarColor();
    }

    /**
     * 将状态栏变成与界面背景一样的白色
     */
    private void changeStatusBarColor(){
        //6.0及以上版本才支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // The status bar colour set below only takes effect while the window draws the system
            // bar backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色为白色，和背景色一样
            window.setStatusBarColor(getColor(R.color.white));
            // Dark icons keep the status bar readable on white; setSystemUiVisibility replaces
            // every other system UI flag on the decor view.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 修改状态栏颜色，支持6.0及以上版本
     * @param colorId 即要设置的颜色ID
     */
    public void changeStatusBarColor(@ColorRes int colorId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // Only the colour changes; icon contrast stays as last set, so a dark colour needs
            // changeStatusColor(false) as well.
            window.setStatusBarColor(getColor(colorId));
        }
    }
    /**
     *  true表示黑色图标（白色背景状态栏，用于白色背景）， false表示白色（黑色背景）
     */
    public void changeStatusColor(boolean darkIcons){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //为true时状态栏使用深色图标
            if (darkIcons){
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                // Passing 0 clears all system UI flags, not just the light status bar one, which
                // turns the icons white.
                window.getDecorView().setSystemUiVisibility(0);
            }
        }
    }
}
