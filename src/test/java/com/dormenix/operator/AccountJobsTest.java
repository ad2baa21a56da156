/*
 * Drives the account flows through the app's own screens under Robolectric, talking to the backend
 * that AppTestBase runs. Each test reaches screens the way a user does, clicks and types by view
 * id, and waits through AppTestBase's waitFor and waitForToast for replies that arrive
 * asynchronously. System.out is captured around every test so SMS codes the backend prints can be
 * read back. Drawables are compared by the resource id Robolectric records rather than by pixels.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ApiClient;
import app.core.MenuStore;
import app.core.PrefsStore;
import app.core.SessionManager;
import app.main.base.ui.CropResultCallback;
import app.model.NameTriple;

import com.dormenix.operator.activity.AboutActivity;
import com.dormenix.operator.activity.CropActivity;
import com.dormenix.operator.activity.ForgetActivity;
import com.dormenix.operator.activity.LoginActivity;
import com.dormenix.operator.activity.MainActivity;
import com.dormenix.operator.activity.OkActivity;
import com.dormenix.operator.activity.TrackActivity;
import com.dormenix.operator.activity.UserActivity;
import com.dormenix.operator.activity.WebActivity;
import com.dormenix.operator.api.bean.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account jobs, from the screens the user sees, against the backend stand-in. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Kept so restoreConsole can put the real stream back; otherwise later tests would keep
     * printing into this buffer.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void readConsole() {
        // Autoflush is on, so every println lands in the buffer at once, before smsCode scans it.
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(stdout);
    }

    /** The last SMS code the stand-in printed for the phone. */
    private String smsCode(String phone) {
        // The phone goes into the pattern as plain regex text, which matches literally for
        // digit-only numbers.
        Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(console.toString());
        String code = null;
        // Keeps the last match, so after a resend the newest code wins; the result is null if no
        // code was printed.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static MainActivity start() {
        // Goes through LaunchActivity as a cold start does, then takes the MainActivity it leads
        // to.
        return next(Robolectric.buildActivity(LaunchActivity.class).setup().get(), MainActivity.class).get();
    }

    /** The main screen that a relaunch through LaunchActivity opens. */
    private static MainActivity relaunched(Activity from) {
        // Follows two starts in order from the given screen: LaunchActivity first, then
        // MainActivity.
        return next(next(from, LaunchActivity.class).get(), MainActivity.class).get();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener synchronously; any network reply it triggers still
        // has to be awaited.
        activity.findViewById(id).performClick();
    }

    /**
     * setText fires TextWatchers, which the greeting check relies on.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog updateDialog() {
        // The dialog appears only after the version check replies, so the test waits for it to
        // arrive.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the latest dialog is the update prompt and not some other
        // dialog.
        assertEquals("版本更新", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static int resId(Drawable drawable) {
        // Robolectric remembers which resource a drawable was created from, so icons are compared
        // by that id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static void assertTab(MainActivity main, boolean home) {
        // Idling commits pending fragment transactions before the hidden state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // On the home tab the me fragment is hidden and the home fragment shown; icons and label
        // colours swap the same way.
        assertEquals(home, main.getSupportFragmentManager().findFragmentById(R.id.fg_me).isHidden());
        assertEquals(!home, main.getSupportFragmentManager().findFragmentById(R.id.fg_home).isHidden());
        assertEquals(home ? R.drawable.ic_home_active : R.drawable.ic_home_disactive,
                resId(((ImageView) main.findViewById(R.id.iv_home)).getDrawable()));
        assertEquals(home ? R.drawable.ic_me_disactive : R.drawable.ic_me_active,
                resId(((ImageView) main.findViewById(R.id.iv_me)).getDrawable()));
        int active = main.getResources().getColor(R.color.home_active);
        int inactive = main.getResources().getColor(R.color.home_inactive);
        assertEquals(home ? active : inactive, ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor());
        assertEquals(home ? inactive : active, ((TextView) main.findViewById(R.id.tv_me)).getCurrentTextColor());
    }

    @Test
    public void tabsSwitchAndTheCarouselTurns() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.vp_home);
        ViewGroup dots = main.findViewById(R.id.ll_indicator);
        // The start page need not be 0, so the dots are indexed by page modulo 3.
        int page = pager.getCurrentItem();
        assertTrue(pager.getChildCount() > 0);
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.shape_indicator_active, resId(dots.getChildAt(page % 3).getBackground()));
        // Idling the main looper fires the auto-turn timer. These counts assume one turn per 3 s:
        // one turn after 3 s, then two more after 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(page + 1, pager.getCurrentItem());
        assertEquals(R.drawable.shape_indicator_inactive, resId(dots.getChildAt(page % 3).getBackground()));
        assertEquals(R.drawable.shape_indicator_active, resId(dots.getChildAt((page + 1) % 3).getBackground()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(page + 3, pager.getCurrentItem());
        // pages that turned away are let go, not kept by the manager
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fg_home).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_home + ":" + page));

        // Switching tabs both ways checks that each direction sets the full fragment, icon and
        // text state.
        click(main, R.id.ll_me);
        assertTab(main, false);
        click(main, R.id.ll_home);
        assertTab(main, true);
    }

    @Test
    public void passwordLoginFromTheMeTabShowsTheProfile() {
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.tv_login);
        LoginActivity login = next(main, LoginActivity.class).get();
        // Empty fields are checked locally, account before password, so each toast can be read at
        // once without waiting.
        click(login, R.id.btn_login);
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_account, "zhangsan");
        click(login, R.id.btn_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        // The server rejects a wrong password, so its toast is awaited, and no session is kept.
        waitForToast("账号或密码错误");
        assertFalse(SessionManager.instance.isLoggedIn());

        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        // A successful login finishes the login screen and leads to a relaunch, so the profile is
        // read from the fresh main screen.
        waitFor(login::isFinishing);
        MainActivity after = relaunched(login);
        assertEquals(View.VISIBLE, after.findViewById(R.id.ll_profile_header).getVisibility());
        assertEquals(Arrays.asList("张三", "生产部", "星河农业示例公司"), Arrays.asList(text(after, R.id.tv_username),
                text(after, R.id.tv_dept), text(after, R.id.tv_company)));
        assertTrue(SessionManager.instance.isLoggedIn());
        // The menu stored at login keeps the server's order.
        List<String> farm = new ArrayList<>();
        for (MenuItem item : MenuStore.instance.getMenuItems()) {
            farm.add(item.name);
        }
        assertEquals(Arrays.asList("浇水", "施肥", "采摘"), farm);
    }

    @Test
    public void anUpdateDueAtLoginIsOfferedFirst() {
        // A forced update, with true as the second argument, must block the login: there is no
        // cancel button, and confirming opens the download and closes the screen without a
        // session.
        backend.setLatestVersion("9.9.9", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "zhangsan");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        AlertDialog forced = updateDialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The download is opened as an ACTION_VIEW intent carrying the package URL.
        Intent download = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://download.example/operator/operator-latest.apk", download.getDataString());
        assertTrue(login.isFinishing());
        assertFalse(SessionManager.instance.isLoggedIn());

        // Same version, not forced: the dialog now offers cancel, and cancelling lets the login
        // complete.
        backend.setLatestVersion("9.9.9", false);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.et_account, "zhangsan");
        type(again, R.id.et_password, "123456");
        click(again, R.id.btn_login);
        // The earlier dialog stays the latest one until the new check replies, so the test first
        // waits for it to change.
        waitFor(() -> ShadowDialog.getLatestDialog() != forced);
        Button cancel = updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        waitFor(again::isFinishing);
        assertTrue(SessionManager.instance.isLoggedIn());
    }

    @Test
    public void smsCodeLoginAsksTheServerAndCountsDown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switching to code login swaps the input rows and relabels the switch so the user can go
        // back to password login.
        click(login, R.id.tv_login_code);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.ll_password).getVisibility());
        assertEquals("密码登录", text(login, R.id.tv_login_code));
        type(login, R.id.et_account, "13900000000");
        click(login, R.id.tv_get_code);
        // The server refuses an unregistered number. After a full 60 s idle the button must show
        // its plain label, so no countdown is left running.
        waitForToast("该手机号未注册");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(login.getString(R.string.get_code), text(login, R.id.tv_get_code));

        type(login, R.id.et_account, "13800000001");
        click(login, R.id.tv_get_code);
        waitForToast("验证码已发送");
        // Once the code is sent, the button counts down from 60 in its label.
        assertEquals("获取验证码(60)", text(login, R.id.tv_get_code));
        click(login, R.id.tv_get_code);
        // A second tap during the countdown is refused locally, so the toast is there without
        // waiting.
        assertEquals("请稍后重试", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_code, "000000");
        click(login, R.id.btn_login);
        waitForToast("验证码错误");
        // The right code is whatever the backend printed for this phone.
        type(login, R.id.et_code, smsCode("13800000001"));
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertTrue(SessionManager.instance.isLoggedIn());
        // The relaunched main screen shows the logged-in account's display name.
        assertEquals("张三", text(relaunched(login), R.id.tv_username));
    }

    @Test
    public void aRememberedAccountIsGreetedWithItsAvatar() {
        // The upload needs a session, and the second login comes after the stored avatar URL
        // already points at the backend.
        login("zhangsan", "123456");
        ApiClient.getInstance().uploadAvatar(666, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // The upload's reply arrives asynchronously; the stored URL changing to the backend's is
        // the sign it landed.
        waitFor(() -> PrefsStore.getInstance().prefs.getString("user_avatar", "").startsWith(backend.url()));
        login("zhangsan", "123456");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView avatar = login.findViewById(R.id.iv_avatar);
        type(login, R.id.et_account, "zhangsan");
        // Typing a remembered account greets it by name and loads its avatar as a
        // RoundedBitmapDrawable.
        assertEquals("您好，张三", text(login, R.id.tv_greeting));
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable);
        // A mere prefix does not match: the greeting turns generic and the default icon returns.
        type(login, R.id.et_account, "zhangsa");
        assertEquals("您好", text(login, R.id.tv_greeting));
        assertEquals(R.drawable.ic_touxiang, resId(avatar.getDrawable()));
    }

    @Test
    public void anExpiredSessionLeadsBackToTheLoginScreen() {
        login("zhangsan", "123456");
        MainActivity main = start();
        // Only the server knows the tokens expired; the app has to learn it from a reply after
        // TrackActivity opens.
        backend.expireTokens();
        click(main, R.id.ll_menu_4);
        next(main, TrackActivity.class);
        waitForToast("登录已过期，请重新登录");
        assertFalse(SessionManager.instance.isLoggedIn());
        // Once relaunched while logged out, the main screen moves on to LoginActivity.
        next(relaunched(main), LoginActivity.class);
    }

    @Test
    public void logoutRelaunchesTheMainScreenLoggedOut() {
        login("zhangsan", "123456");
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.cv_logout);
        // The test idles so the logout's queued work runs before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SessionManager.instance.isLoggedIn());
        MainActivity after = relaunched(main);
        // Logged out, the me tab offers login and hides the logout row.
        assertEquals(View.VISIBLE, after.findViewById(R.id.tv_login).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.cv_logout).getVisibility());
    }

    @Test
    public void aPasswordResetByCodeLogsOutAndTakesTheNewPassword() {
        login("zhangsan", "123456");
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.ll_profile);
        UserActivity user = next(main, UserActivity.class).get();
        click(user, R.id.ll_password);
        ForgetActivity forget = next(user, ForgetActivity.class).get();
        int[] fields = {R.id.et_account, R.id.et_code, R.id.et_password, R.id.et_password_confirm};
        String[][] steps = {{"请输入手机号码", "13800000001"}, {"请输入验证码", "000000"},
                {"请输入新密码", "654321"}, {"请再次输入新密码", "654320"}};
        // Each confirm with the next field empty must name that field, so the fields are filled
        // one at a time in screen order.
        for (int i = 0; i < fields.length; i++) {
            click(forget, R.id.btn_confirm);
            assertEquals(steps[i][0], ShadowToast.getTextOfLatestToast());
            type(forget, fields[i], steps[i][1]);
        }
        // The confirmation differs by one digit, which reaches the mismatch check.
        click(forget, R.id.btn_confirm);
        assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
        // Both eye icons switch their fields to plain text, which shows up as
        // HideReturnsTransformationMethod.
        click(forget, R.id.iv_password);
        click(forget, R.id.iv_password_confirm);
        for (int field : new int[]{R.id.et_password, R.id.et_password_confirm}) {
            assertTrue(((EditText) forget.findViewById(field)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        }
        type(forget, R.id.et_password_confirm, "654321");
        click(forget, R.id.btn_confirm);
        // The server refuses 000000, which shows that all local checks passed.
        waitForToast("验证码错误");
        click(forget, R.id.tv_get_code);
        waitForToast("验证码已发送");
        // A real code needs a request first; it is then read from the console.
        type(forget, R.id.et_code, smsCode("13800000001"));
        click(forget, R.id.btn_confirm);
        waitFor(forget::isFinishing);
        // Confirming the success screen ends the session and closes the profile screen behind it.
        click(next(forget, OkActivity.class).get(), R.id.btn_confirm);
        assertFalse(SessionManager.instance.isLoggedIn());
        assertTrue(user.isFinishing());
        assertEquals(View.VISIBLE, relaunched(main).findViewById(R.id.tv_login).getVisibility());

        // The changed password is now the only one the server accepts.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget);
        // The forget link opens ForgetActivity over the login screen, and the checks after it
        // still use the login screen.
        next(login, ForgetActivity.class);
        type(login, R.id.et_account, "zhangsan");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        waitForToast("账号或密码错误");
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
    }

    @Test
    public void aNewAvatarIsCroppedUploadedAndShown() throws IOException {
        login("zhangsan", "123456");
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.ll_profile);
        UserActivity user = next(main, UserActivity.class).get();
        // Opens the avatar chooser; item 1 of its list picks from the gallery.
        click(user, R.id.ll_avatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        IntentForResult gallery = shadowOf(user).getNextStartedActivityForResult();
        // The pick's content URI points at NoImages, whose empty cursor gives no path, so the
        // change fails.
        Robolectric.setupContentProvider(NoImages.class, "media.example");
        shadowOf(user).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.example/images/1")));
        assertEquals("修改头像失败", ShadowToast.getTextOfLatestToast());
        // Item 0 of the same chooser takes a photo with the camera.
        click(user, R.id.ll_avatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        IntentForResult camera = shadowOf(user).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The toast state is reset so that the same failure text, shown again, is known to come
        // from this step.
        ShadowToast.reset();
        // A camera result whose extras lack a data bitmap fails as well.
        shadowOf(user).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
        assertEquals("修改头像失败", ShadowToast.getTextOfLatestToast());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // With a thumbnail under data, the screen goes on to start cropping for a result.
        shadowOf(user).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // uCrop cannot crop under Robolectric (its loader needs java.io opened to Robolectric, and
        // legacy graphics' Matrix gives a wrong image rect): write the crop where uCrop would and
        // report it through the screen's own callback, as uCrop's BitmapCropTask does.
        IntentForResult cropping = shadowOf(user).getNextStartedActivityForResult();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropping.intent).setup().get();
        // uCrop's output URI extra tells where the crop is to be written.
        Uri output = cropping.intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        try (FileOutputStream file = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        // The sizes passed match the written PNG; afterwards the callback must leave CropActivity
        // finishing with its result set.
        new CropResultCallback(crop).onBitmapCropped(output, 30, 30);
        assertTrue(crop.isFinishing());
        Intent cropped = shadowOf(crop).getResultIntent();
        // The crop's result code and intent are fed back to UserActivity, as its onActivityResult
        // would receive them.
        shadowOf(user).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), cropped);
        waitForToast("头像修改成功");
        String url = PrefsStore.getInstance().prefs.getString("user_avatar", "");
        // Uploaded files are served under the backend's files/ path, and the stored URL must point
        // there.
        assertTrue(url.startsWith(backend.url() + "files/"));
        ImageView avatar = user.findViewById(R.id.iv_avatar);
        waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable);

        // With the backend down, replaying the same crop fails with the network message and keeps
        // the earlier URL.
        backend.stop();
        shadowOf(user).receiveResult(cropping.intent, Activity.RESULT_OK, cropped);
        waitForToast("网络错误，请稍后再试");
        assertEquals(url, PrefsStore.getInstance().prefs.getString("user_avatar", ""));
    }

    /** A gallery whose pick has no row to read a path from. */
    public static class NoImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded, which Android requires before
            // queries reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns an empty cursor with the requested columns: the query succeeds but has no
            // row to read.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void checkForUpdateSaysCurrentOrOffersTheDownload() {
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.ll_update);
        // With no newer version set, the server reports the app as current.
        waitForToast("您的 APP 已经是最新版本！");
        backend.setLatestVersion("9.9.9", false);
        click(main, R.id.ll_update);
        AlertDialog dialog = updateDialog();
        // A non-forced offer keeps the cancel button.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://download.example/operator/operator-latest.apk",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Accepting opens the download and closes the main screen as well.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndTheTermsOpenTheirPages() {
        MainActivity main = start();
        click(main, R.id.ll_me);
        click(main, R.id.ll_about);
        assertEquals("版本号：V2.0.11\nCopyright@2019 星河示例软件公司 版权所有",
                text(next(main, AboutActivity.class).get(), R.id.tv_version));
        String[][] pages = {{"服务条款", "https://docs.example/agreementDoc/interface-agreement.html"},
                {"隐私政策", "https://docs.example/agreementDoc/interface-secret.html"}};
        int[] rows = {R.id.ll_contract, R.id.ll_policy};
        // Each terms row must open WebActivity with its own title in the title bar and load its
        // own page.
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            WebActivity web = next(main, WebActivity.class).get();
            assertEquals(pages[i][0], web.titleBar.getTitleView().getText().toString());
            assertEquals(pages[i][1], shadowOf(web.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void loginHistoryKeepsOneEntryPerAccountLatestLast() {
        // Saving the same account again moves it to the end, with the newer avatar.
        SessionManager.instance.saveLoginInfo("zhangsan", "张三", "a.png");
        // A null name and a null avatar come back as empty strings.
        SessionManager.instance.saveLoginInfo("lisi", null, null);
        SessionManager.instance.saveLoginInfo("zhangsan", "张三", "b.png");
        // An account with an empty name is not kept at all.
        SessionManager.instance.saveLoginInfo("", "王五", "c.png");
        List<NameTriple> history = SessionManager.instance.getLoginHistory();
        // Only two accounts remain, the one saved less recently first.
        assertEquals(2, history.size());
        assertEquals(Arrays.asList("lisi", "", ""),
                Arrays.asList(history.get(0).first, history.get(0).second, history.get(0).third));
        assertEquals(Arrays.asList("zhangsan", "张三", "b.png"),
                Arrays.asList(history.get(1).first, history.get(1).second, history.get(1).third));
    }
}
