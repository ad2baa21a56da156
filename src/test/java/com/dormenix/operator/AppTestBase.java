/*
 * Gives every Robolectric test a freshly started WorkerBackend and hands its address to the app
 * through the api.base.url system property. LaunchActivity.PERMISSIONS are granted before each
 * test. After each test it stops the backend and nulls the app's singletons, a static tab index
 * and the default EventBus, so no client, preference store, subscriber or sticky event carries
 * over into the next test. The static helpers drive screens as a user would and pump the main
 * looper until a condition holds.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.core.ApiClient;
import app.core.LocationHelper;
import app.core.PrefsStore;

import com.dormenix.operator.activity.LoginActivity;
import com.dormenix.operator.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.backend.WorkerBackend;

/**
 * Runs each test against a fresh backend stand-in that ApiClient is pointed at, with the app's
 * permissions granted, and clears the app's process-wide state afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WorkerBackend backend;

    @Before
    public void startBackend() {
        backend = WorkerBackend.start(0);
        System.setProperty("api.base.url", backend.url());
        // Cleared after the URL is set, so no client built in an earlier test, for an earlier
        // backend, is handed out again.
        ApiClient.instance = null;
        // Granted up front because the launch screen closes the app when even one of these is
        // denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LaunchActivity.PERMISSIONS);
    }

    @After
    public void resetProcess() throws Exception {
        backend.stop();
        ApiClient.instance = null;
        PrefsStore.instance = null;
        LocationHelper.instance = null;
        // A static field, so it would otherwise keep the tab left selected by the previous test.
        MainActivity.selectedTab = 0;
        // Nulling EventBus's private defaultInstance makes the next getDefault call build a new
        // bus. That drops registered test objects and sticky events such as LoginExpireEvent.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds; replies arrive on OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is tested after each idle and before the deadline check, so a condition
        // met in the final round still passes. The latest toast goes into the failure message as a
        // clue to what the app last reported.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in on LoginActivity as a user does, then closes it. */
    protected static void login(String account, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Waiting on isFinishing lets the asynchronous login reply be handled before the activity
        // is torn down.
        waitFor(login::isFinishing);
        controller.pause().stop().destroy();
    }

    /** Creates and shows the activity that the given one started last, checking its class. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next start. If nothing was started, the null intent throws here rather than failing the
        // assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a code back to the activity that opened the scanner, as ScanActivity does. */
    protected static void scan(Activity activity, String code) {
        // Takes the activity's latest for-result request and delivers RESULT_OK with the code in
        // the result extra straight back to it. No scanner activity is ever built.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }
}
