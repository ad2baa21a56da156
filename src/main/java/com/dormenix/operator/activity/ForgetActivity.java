/*
 * Password reset screen: the user enters a phone account, asks for a verification code, then types
 * the new password twice. The code button checks the account, starts a 60-second countdown driven
 * by timerHandler messages, disables itself and sends getForgetPwdCaptcha tagged 10006. Confirm
 * checks every field and sends resetPassword tagged 10007. CountedFlag replies come back through
 * onMsg: a failed 10006 stops the countdown and re-enables the button, and a successful 10007
 * opens OkActivity and closes this screen. codeEnabled and the handler's queued messages are the
 * state shared between the button, the timer and the replies.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ApiClient;
import app.core.SessionManager;
import app.event.CountedFlag;
import app.event.Placeholder;
import app.shared.lib.callback.ResultCallback;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.ResetRequest;
import com.dormenix.operator.base.TitleBarActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgetActivity extends TitleBarActivity {

    public EditText accountInput; //账号
    public EditText passwordInput; //密码输入
    public EditText confirmInput; //密码确认
    public EditText codeInput;
    public TextView codeButton;
    public Button confirmButton;

    public ImageView passwordToggle;
    public ImageView confirmToggle;

    /**
     * Reset to 60 on every code request and decremented once per tick, so it is the number shown
     * on the button.
     */
    public int countdown = 60; //倒计时初始
    public boolean passwordVisible; //密码当前是否可见
    public boolean confirmVisible; //确认密码当前是否可见
    /**
     * Written only by updateCodeButton; it stays false while a countdown runs, so repeated taps
     * show a toast instead of sending again.
     */
    public boolean codeEnabled = true; //验证码是否可用

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(CountedFlag flag) {
        switch (flag.requestId) {
            case 10006:
                if (!flag.ok) {
                    // Passing null clears both the pending tick and the delayed message 60, so the
                    // countdown stops at once.
                    timerHandler.removeCallbacksAndMessages(null);
                    updateCodeButton(true);
                    codeButton.setText(getString(R.string.get_code));
                }
                break;
            case 10007:
                if (flag.ok) {
                    // The callback given here logs out through SessionManager and posts a sticky
                    // Placeholder, which stays held for subscribers that register later.
                    OkActivity.show(this, getString(R.string.reset_password), getString(R.string.password_retrieved),
                            "", "", R.drawable.ic_done, getString(R.string.go_login),
                            false, () -> {
                                SessionManager.instance.logout();
                                EventBus.getDefault().postSticky(new Placeholder());
                            });
                    finish();
                    return; //不显示提示信息
                }
                break;
            default:
                // Replies with other request ids are ignored without a toast.
                return;
        }
        // Reached for 10006 on both success and failure, and for 10007 only on failure.
        Toast.makeText(this, flag.label, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("HandlerLeak")
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The next tick is scheduled first. The chain runs until message 60, a
                    // failed send or the screen's end clears all messages. The post-decrement
                    // shows 60 on the first tick, then 59, and so on.
                    timerHandler.sendMessageDelayed(timerHandler.obtainMessage(1), 1000);
                    codeButton.setText(String.format("获取验证码(%d)", countdown--));
                    break;
                // Arrives 60 seconds after the request and clears every queued message, including
                // the tick the last message 1 scheduled for itself.
                case 60:
                    updateCodeButton(true);
                    codeButton.setText(getString(R.string.get_code));
                    timerHandler.removeCallbacksAndMessages(null);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        // The countdown ends with the screen.
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        confirmInput = findViewById(R.id.et_password_confirm);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.tv_get_code);
        confirmButton = findViewById(R.id.btn_confirm);

        passwordToggle = findViewById(R.id.iv_password);
        confirmToggle = findViewById(R.id.iv_password_confirm);
        {
            // passwordVisible holds the state before the tap and is flipped only after the display
            // switch.
            passwordToggle.setOnClickListener(view -> {
                if (passwordVisible) {
                    passwordToggle.setImageResource(R.drawable.ic_password_hide);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordToggle.setImageResource(R.drawable.ic_password_show);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the display switch.
                passwordInput.setSelection(passwordInput.getText().length());
                passwordVisible = !passwordVisible;
            });
        }
        {
            // Works like the password toggle but uses its own flag, so the two fields show or hide
            // independently.
            confirmToggle.setOnClickListener(view -> {
                if (confirmVisible) {
                    confirmToggle.setImageResource(R.drawable.ic_password_hide);
                    confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    confirmToggle.setImageResource(R.drawable.ic_password_show);
                    confirmInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                confirmInput.setSelection(confirmInput.getText().length());
                confirmVisible = !confirmVisible;
            });
        }
        // Checks run in order (account, code, new password, repeat, match) and the first failure
        // shows its toast and stops.
        confirmButton.setOnClickListener(view -> {
            String account = accountInput.getText().toString();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                return;
            }
            String code = codeInput.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            String confirm = confirmInput.getText().toString();
            if (TextUtils.isEmpty(confirm)) {
                Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!TextUtils.equals(password, confirm)) {
                Toast.makeText(this, "新密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }

            // The request carries the code, the new password and the account in that order; the
            // 10007 reply is handled in onMsg.
            ApiClient.getInstance().service.resetPassword(new ResetRequest(code, password, account)).enqueue(new ResultCallback(10007));

        });
        codeButton.setOnClickListener(view -> {
            if (!codeEnabled) {
                Toast.makeText(this, "请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            String account = accountInput.getText().toString();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                return;
            }
            // countdown must be reset before the first tick is sent, because that tick displays
            // the current value.
            countdown = 60;
            // The end message is queued before the ticks start, so the full 60 seconds is timed
            // from this tap.
            timerHandler.sendMessageDelayed(timerHandler.obtainMessage(60), 60 * 1000);
            timerHandler.sendMessage(timerHandler.obtainMessage(1));
            // The button is disabled before the request goes out, so a second tap during the call
            // is refused.
            updateCodeButton(false);
            ApiClient.getInstance().service.getForgetPwdCaptcha(account).enqueue(new ResultCallback(10006));

        });
    }

    /**
     * Sets the color, background and codeEnabled together, so the button's look always matches
     * whether taps are accepted.
     */
    public final void updateCodeButton(boolean enable) {
        codeButton.setTextColor(getResources().getColor(enable ? R.color.black : R.color.code_disable));
        codeButton.setBackgroundResource(enable ? R.drawable.shape_code_enable : R.drawable.shape_code_disable);
        this.codeEnabled = enable;
    }
}
