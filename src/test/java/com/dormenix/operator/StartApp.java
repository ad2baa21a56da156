/*
 * Starts WorkerBackend, points the app's API base URL at it through a system property, and runs
 * the nested Screen test with JUnitCore, so that Robolectric hosts the app. Screen answers the
 * launch screen's permission request, builds the activity it starts and prints that screen's
 * visible texts. main prints any failure traces, stops the backend and exits with 0 on success or
 * 1 otherwise.
 */
package com.dormenix.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.backend.WorkerBackend;

/**
 * The start command (see README): starts the backend stand-in, then the app in its host,
 * Robolectric, which creates App and LaunchActivity; the permissions are granted as a user grants
 * them, and the screen that then shows is printed with its visible texts.
 */
public class StartApp {

    public static void main(String[] args) {
        WorkerBackend backend = WorkerBackend.start(0);
        // Must be set before the JUnit run, because the app is created inside that run and reads
        // its base URL there.
        System.setProperty("api.base.url", backend.url());
        System.out.println("Backend stand-in at " + backend.url()
                + " (stubs/backend/data.json); demo login: zhangsan / 123456, approver lisi / 123456");
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void start() throws Exception {
            ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
            ShadowActivity shadow = shadowOf(launch.get());
            // Grants exactly the permissions the launch screen asked for, then reports them all
            // granted: a fresh int array holds zeros, and 0 is PERMISSION_GRANTED.
            String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            launch.get().onRequestPermissionsResult(0, asked, new int[asked.length]);
            Intent next = shadow.getNextStartedActivity();
            // The next screen's class is read from the started intent's component. That same
            // intent builds the screen, so it gets its extras.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("Screen: " + type.getSimpleName());
            print(screen.getWindow().getDecorView());
        }

        private static void print(View view) {
            // A hidden view is skipped together with its whole subtree. The visible texts print
            // depth-first, in layout order.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
