/*
 * Entry screen that moves on to MainActivity only when every permission in PERMISSIONS is granted.
 * If all are already granted it forwards at once. Otherwise it requests the whole list, and the
 * callback forwards only when every result comes back granted. In every path this screen finishes
 * itself, so pressing back from MainActivity does not return here.
 */
package com.dormenix.operator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dormenix.operator.activity.MainActivity;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Checked and requested as one list, so adding an entry makes it required for reaching
     * MainActivity. Normal-protection entries such as INTERNET are granted at install and pass the
     * check.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        boolean granted = true;
        // Stops at the first missing permission, since one is enough to request the whole array.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            startMainActivity();
        } else {
            // Request code 0 is not read back, because onRequestPermissionsResult treats every
            // result the same way.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        }
    }

    public final void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Forwards the caller's fromExpire flag unchanged, defaulting to false when the launching
        // intent lacks it.
        boolean fromExpire = getIntent().getBooleanExtra("fromExpire", false);
        intent.putExtra("fromExpire", fromExpire);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission, or an interrupted request that brings no results, shows a
        // toast and closes this screen without opening MainActivity.
        if (grantResults.length == 0) {
            Toast.makeText(this, "请开启相关权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开启相关权限", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        startMainActivity();
    }
}
