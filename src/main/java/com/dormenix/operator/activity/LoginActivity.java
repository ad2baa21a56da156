/*
 * Signs a user in either by account and password or by account and verification code, switching
 * between the two forms on one screen. While the account is typed, a saved login history supplies
 * the avatar and nickname for the greeting. The code button starts a 60-second countdown run by
 * countdownHandler and guarded by codeEnabled. A LoginResult received on the main thread may first
 * raise an update dialog. onLoginSuccess then stores the lists in preferences, saves the account,
 * posts the user settings and token on EventBus and returns to LaunchActivity.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.NameTriple;
import app.event.FlaggedText;
import app.event.NetworkMessage;
import app.event.TitledText;
import app.core.ApiClient;
import app.core.PrefsStore;
import app.core.SessionManager;
import app.image.AvatarTarget;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.LaunchActivity;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Auth;
import com.dormenix.operator.api.bean.LoginResult;
import com.dormenix.operator.api.bean.MenuItem;
import com.dormenix.operator.api.bean.PrefResult;
import com.dormenix.operator.base.AfterWatcher;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends TitleBarActivity {
    public EditText accountInput;
    public EditText passwordInput;
    public EditText codeInput;
    public TextView codeButton;
    public ImageView passwordToggle;
    public Button loginButton;
    public TextView loginModeSwitch;
    public LinearLayout codeLayout;
    public LinearLayout passwordLayout;
    public ImageView avatarView;
    public TextView greetingView;

    /**
     * Besides the default back step, LaunchActivity is started again, so leaving login lands
     * there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }

    @Override
    public void onDestroy() {
        // The countdown ends with the screen.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Binds the views and wires the toggle, login, clear, mode-switch, forgot and code buttons and
     * the two account watchers. It then shows the default greeting and enables the code button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.tv_get_code);
        loginButton = findViewById(R.id.btn_login);
        loginModeSwitch = findViewById(R.id.tv_login_code);
        codeLayout = findViewById(R.id.ll_code);
        passwordLayout = findViewById(R.id.ll_password);
        avatarView = findViewById(R.id.iv_avatar);
        greetingView = findViewById(R.id.tv_greeting);

        // 密码状态
        this.passwordToggle = findViewById(R.id.iv_password);
        // passwordVisible starts false, so the first tap shows the text and sets the show icon.
        this.passwordToggle.setOnClickListener(view -> {
            if (this.passwordVisible) {
                this.passwordToggle.setImageResource(R.drawable.ic_password_hide);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                this.passwordToggle.setImageResource(R.drawable.ic_password_show);
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            // Moves the cursor back to the end of the text after the transformation changes.
            this.passwordInput.setSelection(passwordInput.getText().length());
            this.passwordVisible = !this.passwordVisible;
        });

        // 登录(检验)
        this.loginButton.setOnClickListener(v -> {
            // 密码登录
            if (passwordLayout.getVisibility() == View.VISIBLE) {
                // Reached while the password layout is visible; an empty account is reported
                // before an empty password.
                String accountName = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                // 账号不能为空
                if (TextUtils.isEmpty(accountName)) {
                    Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // 登录
                    ApiClient.getInstance().login(accountName, password);
                }
            }
            // 验证码登录
            else {
                // The code form checks the account before the code, then sends both to
                // verifyCaptcha rather than login.
                String accountName = accountInput.getText().toString();
                String code = codeInput.getText().toString();
                // 账号不能为空
                if (TextUtils.isEmpty(accountName)) {
                    Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // 验证
                    ApiClient.getInstance().verifyCaptcha(accountName, code);
                }
            }
        });

        // 显示用户信息
        this.showUserInfo("", "");

        // 清空账号
        ImageView deleteButton = findViewById(R.id.iv_delete);
        // Clearing also fires both account watchers, which hide this button and look up the empty
        // account in the history.
        deleteButton.setOnClickListener(view -> {
            accountInput.setText("");
            accountInput.requestFocus();
            // 弹出软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(accountInput, InputMethodManager.SHOW_IMPLICIT);
        });

        // 文字更改
        this.accountInput.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs only on text changes, so before the first edit the button keeps the
                // visibility set in its layout.
                deleteButton.setVisibility(TextUtils.isEmpty(s.toString()) ?
                        View.GONE : View.VISIBLE);
            }
        });

        // 显示验证码
        this.loginModeSwitch.setOnClickListener(v -> {
            // Swaps the visibility of the two layouts so the hidden form is shown; the label then
            // names the mode the next tap switches to.
            int pwVisibility = passwordLayout.getVisibility();
            passwordLayout.setVisibility(codeLayout.getVisibility());
            codeLayout.setVisibility(pwVisibility);
            if (codeLayout.getVisibility() == View.VISIBLE) {
                loginModeSwitch.setText("密码登录");
            } else {
                loginModeSwitch.setText("验证码登录");
            }
        });

        // 忘记密码
        TextView forgetButton = findViewById(R.id.tv_forget);
        forgetButton.setOnClickListener(view -> {
            startActivity(new Intent(LoginActivity.this, ForgetActivity.class));
        });

        // 根据账号显示历史用户信息
        this.accountInput.addTextChangedListener(new AfterWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NameTriple nameTriple = null;
                String account = s.toString();
                // Exact match on the first element, and the first match wins. A match passes third
                // as the image URL and second as the nickname; no match brings back the default
                // avatar and greeting.
                for (NameTriple tuple : SessionManager.instance.getLoginHistory()) {
                    if (TextUtils.equals(tuple.first, account)) {
                        nameTriple = tuple;
                        break;
                    }
                }
                // 没有找到
                if (nameTriple == null) {
                    // 显示用户信息
                    updateUser(LoginActivity.this, "", "");
                } else {
                    // 显示用户信息
                    updateUser(LoginActivity.this,
                            nameTriple.third, nameTriple.second);
                }
            }
        });

        // The code button stays clickable during the countdown, so codeEnabled is what turns away
        // repeat taps.
        this.codeButton.setOnClickListener(v -> {
            // 是否可以通过
            if (!this.codeEnabled) {
                Toast.makeText(this, "请稍后重试", Toast.LENGTH_SHORT).show();
            } else {
                // The account field doubles as the phone number.
                String phone = this.accountInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    // 开始计时
                    this.countdown = 60;
                    // Message 60, due after 60000 ms, ends the countdown, and message 1, sent now,
                    // starts the per-second tick.
                    countdownHandler.sendMessageDelayed(countdownHandler
                            .obtainMessage(60), 60000);
                    countdownHandler.sendMessage(countdownHandler
                            .obtainMessage(1));
                    // 修改状态
                    setCodeEnabled(false);
                    // 联网: 请求验证码
                    ApiClient.getInstance().requestCaptcha(phone);
                }
            }
        });

        // 设置成可用
        setCodeEnabled(true);
    }

    /**
     * Read and flipped only by the password toggle.
     */
    public boolean passwordVisible = false;
    /**
     * Value shown on the next tick; it is reset to 60 at each code request and lowered by one per
     * tick.
     */
    public int countdown = 60;
    /**
     * Matches the code button's colours; apart from its initial value, only setCodeEnabled writes
     * it.
     */
    public boolean codeEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread and can touch codeButton.
     */
    @SuppressLint("HandlerLeak")
    public Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Example: the tick shows 60 at once, 59 one second later, and so on; after 60 s
                // this case restores the label and clears the pending tick.
                case 60: {
                    setCodeEnabled(true);
                    codeButton.setText(getString(R.string.get_code));
                    countdownHandler.removeCallbacksAndMessages(null);
                    break;
                }
                case 1: {
                    // Rescheduled before the text is updated, so the loop keeps running until
                    // message 60 or onDestroy clears it.
                    countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(1), 1000);
                    // The post-decrement shows the current value, then lowers it for the next
                    // tick.
                    codeButton.setText(String.format("获取验证码(%d)", countdown--));
                    break;
                }
            }
        }
    };

    /**
     * A non-empty downloadUrl raises a dialog that cannot be dismissed by back or outside taps.
     * Download opens the URL in a viewer and closes login without completing it. Only a non-forced
     * update adds a cancel button that carries on to onLoginSuccess, so a forced update leaves
     * download as the only way out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginResult(LoginResult result) {
        if (!TextUtils.isEmpty(result.downloadUrl)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("版本更新")
                    .setMessage(result.updateDescription)
                    .setPositiveButton("下载", (dialog, which) -> {
                        dialog.dismiss();
                        Uri uri = Uri.parse(result.downloadUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        finish();
                    });
            // 不是强制更新
            if (!result.force) {
                builder.setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                    onLoginSuccess(result);
                });
            }
            builder.create().show();
        } else {
            onLoginSuccess(result);
        }
    }

    /**
     * Saves the three lists from the result as JSON under auth, farm and tech, storing [] when
     * farm or tech is null. It then saves the typed account with name and avatar for the history
     * lookup, posts the settings and the token, and returns to LaunchActivity.
     */
    public final void onLoginSuccess(LoginResult result) {
        // 权限
        List<Auth> btnAuthList = result.btnAuthList;
        PrefsStore.getInstance().prefs.edit().putString("auth",
                new Gson().toJson(btnAuthList)).apply();
        // 种植
        List<MenuItem> traceFarmList = result.traceFarmList;
        if (traceFarmList == null) {
            PrefsStore.getInstance().prefs.edit().putString("farm", "[]").apply();
        } else {
            PrefsStore.getInstance().prefs.edit().putString("farm",
                    new Gson().toJson(traceFarmList)).apply();
        }
        // 技术
        List<Object> traceArtList = result.traceArtList;
        if (traceArtList == null) {
            PrefsStore.getInstance().prefs.edit().putString("tech", "[]").apply();
        } else {
            PrefsStore.getInstance().prefs.edit().putString("tech",
                    new Gson().toJson(traceArtList)).apply();
        }
        // 保存账号
        SessionManager.instance.saveLoginInfo(accountInput.getText().toString(),
                result.name, result.personImgUrl);
        // EventBus公布（用户配置）
        EventBus.getDefault().post(new PrefResult(result));
        // EventBus公布（登录令牌）
        EventBus.getDefault().post(new TitledText(result.token));
        // 手动跳转
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
    }

    /////////////////////////////////////////////////////
    //                    方法                          //
    /////////////////////////////////////////////////////

    public static void updateUser(LoginActivity activity,
                                  String imageUrl,
                                  String nickName) {
        // Static entry point the history watcher uses to reach showUserInfo.
        activity.showUserInfo(imageUrl, nickName);
    }

    /**
     * An empty URL shows the default avatar; otherwise Glide loads the image as a bitmap into
     * AvatarTarget, with that avatar as placeholder. An empty nickname gives the plain greeting;
     * otherwise the nickname is appended after 您好，.
     */
    public final void showUserInfo(String imageUrl,
                                   String nickName) {
        // 更新Avatar
        if (TextUtils.isEmpty(imageUrl)) {
            avatarView.setImageResource(R.drawable.ic_touxiang);
        } else {
            Glide.with(this)
                    .load(imageUrl)
                    .asBitmap()
                    .placeholder(R.drawable.ic_touxiang)
                    .into(new AvatarTarget(avatarView));
        }
        // 更新Greeting
        if (TextUtils.isEmpty(nickName)) {
            greetingView.setText("您好");
        } else {
            greetingView.setText(String.format("您好，%s", nickName));
        }
    }

    /**
     * Only recolours the button and records the flag; clicks stay possible and the listener turns
     * them away while codeEnabled is false.
     */
    public final void setCodeEnabled(boolean enabled) {
        // 按钮字体颜色
        codeButton.setTextColor(getResources().getColor(enabled ?
                R.color.get_code_enable : R.color.get_code_disable));
        // 按钮背景颜色
        codeButton.setBackgroundResource(enabled ?
                R.drawable.shape_code_enable : R.drawable.shape_code_disable);
        this.codeEnabled = enabled;
    }

    /////////////////////////////////////////////////////
    //                   EventBus                      //
    /////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(NetworkMessage message) {
        // Toasts the network message text.
        Toast.makeText(this, message.text, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(FlaggedText message) {
        // Toasts the flagged message text in the same way.
        Toast.makeText(this, message.text, Toast.LENGTH_SHORT).show();
    }
}
