package com.dormenix.operator.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class AboutActivity extends TitleBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = findViewById(R.id.tv_version);
        titleBar.setBgColor(R.color.about_bg);
        changeStatusBarColor(R.color.about_bg);
        changeStatusColor(false);
        titleBar.getLeftIcon().setColorFilter(getResources().getColor(R.color.white));
        titleBar.getTitleView().setTextColor(getResources().getColor(R.color.white));
        // The version is a literal passed into the format string and is not read from the package
        // info.
        tvVersion.setText(String.format("版本号：V%s\nCopyright@2019 星河示例软件公司 版权所有", "2.0.11"));
    }
}
