/*
 * Result screen that shows an icon, up to three lines of text and a confirm button, all set from
 * intent extras written by show. An action cannot travel in an intent, so show stores it in
 * ConfirmActionRegistry under a string key and passes only the key. The screen runs the stored
 * action on confirm and then closes. When back is disabled, the back key and the title bar's left
 * button both act as the confirm button.
 */
package com.dormenix.operator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.confirm.ConfirmActionRegistry;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class OkActivity extends TitleBarActivity {
    public ImageView iconView;
    public TextView topText, centerText, bottomText;
    public Button confirmButton;
    public boolean enableBack = true;

    public static void show(Activity activity, String title, String top,
                                 String center, String bottom, int imgRes, String confirm,
                                 boolean enableBack, Runnable confirmAction) {

        // the action is kept in the registry under this key and looked up again from the intent
        String key = String.valueOf(System.currentTimeMillis());
        // The wrapper removes its own registry entry before it runs, so an action that has run is
        // not kept. With a null confirmAction the wrapper still exists and only does this cleanup.
        Runnable action = () -> {
            ConfirmActionRegistry.actions.remove(key);
            if (confirmAction != null) {
                confirmAction.run();
            }
        };
        ConfirmActionRegistry.actions.put(key, action);
        Intent intent = new Intent(activity, OkActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("top", top);
        intent.putExtra("center", center);
        intent.putExtra("bottom", bottom);
        intent.putExtra("imgRes", imgRes);
        intent.putExtra("confirm", confirm);
        intent.putExtra("enable_back", enableBack);
        intent.putExtra("ok_confirm_action", key);
        activity.startActivity(intent);
    }

    /**
     * Back stays enabled and no action is passed, so confirm only removes the entry and closes the
     * screen.
     */
    public static void showWithDefaults(
            Activity activity, String title, String top, String center, String bottom, int imgRes, String confirm) {
        show(activity, title, top, center, bottom, imgRes, confirm, true, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok);

        Intent intent = getIntent();
        // Without an intent there are no texts and no action key, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }
        String title = intent.getStringExtra("title");
        String top = intent.getStringExtra("top");
        String center = intent.getStringExtra("center");
        String bottom = intent.getStringExtra("bottom");
        // ic_done is used only when no image extra is present, and show always passes one.
        int imgRes = intent.getIntExtra("imgRes", R.drawable.ic_done);
        String confirm = intent.getStringExtra("confirm");
        enableBack = intent.getBooleanExtra("enable_back", true);

        iconView = findViewById(R.id.imageView);
        topText = findViewById(R.id.tv_tips_top);
        centerText = findViewById(R.id.tv_tips_center);
        bottomText = findViewById(R.id.tv_tip_bottom);
        confirmButton = findViewById(R.id.btn_confirm);

        iconView.setImageResource(imgRes);
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
        // An empty or missing text hides its line instead of leaving a blank gap. The center and
        // bottom lines follow the same rule.
        if (TextUtils.isEmpty(top)) {
            topText.setVisibility(View.GONE);
        } else {
            topText.setText(top);
        }

        if (TextUtils.isEmpty(center)) {
            centerText.setVisibility(View.GONE);
        } else {
            centerText.setText(center);
        }

        if (TextUtils.isEmpty(bottom)) {
            bottomText.setVisibility(View.GONE);
        } else {
            bottomText.setText(bottom);
        }

        // Without a confirm label, the button keeps the text set in the layout.
        if (!TextUtils.isEmpty(confirm)) {
            confirmButton.setText(confirm);
        }

        confirmButton.setOnClickListener(v -> {
            // The action is found through the key in this screen's own intent, and finish is
            // called only after the action has run.
            ConfirmActionRegistry.getPendingAction(intent).run();
            finish();
        });
        if (!enableBack) {
            // With back disabled, leaving through the title bar also confirms and runs the stored
            // action.
            titleBar.setLeftOnClickListener(v -> confirmButton.performClick());
        }
    }

    /**
     * Leaving without confirm (back enabled) drops the stored action too, so the registry does not
     * keep it, and what it holds, for good.
     */
    @Override
    public void onDestroy() {
        // Only a finishing activity drops the entry. A destroy for recreation keeps it, so the new
        // instance, which reads the same intent, can still run the action.
        if (isFinishing()) {
            ConfirmActionRegistry.actions.remove(getIntent().getStringExtra("ok_confirm_action"));
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are swallowed and turned into a confirm only when back is disabled;
        // otherwise normal handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !enableBack) {
            confirmButton.performClick();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
