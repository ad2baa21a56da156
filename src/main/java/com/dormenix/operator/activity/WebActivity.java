/*
 * Shows a web page in a WebView, with JavaScript on and no cache. The URL and title come from
 * intent extras, which start() fills in.
 */
package com.dormenix.operator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class WebActivity extends TitleBarActivity {

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_activity);
        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String url = getIntent().getStringExtra("url");
        // An empty or missing URL closes the screen before the title is set or anything is loaded.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // The title extra may be null when start() was given no title.
        titleBar.setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(url);
    }
}
