/*
 * Runs LaunchActivity without the shared base class, so no backend is started and permissions are
 * granted only where a test does it. One test grants every permission and expects the app to move
 * on to MainActivity and show the seven home entries in order. The other denies a single
 * permission and expects a toast and a finishing activity.
 */
package com.dormenix.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dormenix.operator.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedPermissionsOpenTheHomeTabWithItsSevenEntries() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LaunchActivity.PERMISSIONS);
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // Built from the intent that was actually started, so MainActivity receives whatever
        // extras the launch screen put into it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        int[] names = {R.id.tv_menu_name_1, R.id.tv_menu_name_2, R.id.tv_menu_name_3, R.id.tv_menu_name_4,
                R.id.tv_menu_name_5, R.id.tv_menu_name_6, R.id.tv_menu_name_7};
        String[] shown = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            shown[i] = ((TextView) main.findViewById(names[i])).getText().toString();
        }
        // Compared as lists, so a failure prints all seven labels in their order.
        assertEquals(Arrays.asList("农事操作", "生产工艺", "商品批次绑定", "商品流通", "采购/领用/退换", "集装/拆分", "扫码查询"),
                Arrays.asList(shown));
    }

    @Test
    public void oneDeniedPermissionClosesTheApp() {
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        // A new int array is all zeros, and zero equals PERMISSION_GRANTED, so only the first
        // permission counts as denied.
        int[] results = new int[LaunchActivity.PERMISSIONS.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        // The callback is invoked directly with request code 0, so the code the activity itself
        // used is never checked.
        launch.onRequestPermissionsResult(0, LaunchActivity.PERMISSIONS, results);
        assertEquals("请开启相关权限", ShadowToast.getTextOfLatestToast());
        assertTrue(launch.isFinishing());
    }
}
