/*
 * Shows a screen with two buttons that both open GroupBindActivity and differ only in the boolean
 * "isBind" extra: true for the bind button and false for the split button.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class GroupActivity extends TitleBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        findViewById(R.id.btn_group_bind).setOnClickListener(view -> {
            Intent intent = new Intent(this, GroupBindActivity.class);
            intent.putExtra("isBind", true);
            startActivity(intent);
        });

        findViewById(R.id.btn_group_split).setOnClickListener(view -> {
            Intent intent = new Intent(this, GroupBindActivity.class);
            intent.putExtra("isBind", false);
            startActivity(intent);
        });
    }
}
