/*
 * Menu screen with two buttons, each opening ScanButtonActivity with its own mode number, title
 * and scan prompt.
 */
package com.dormenix.operator.activity;

import android.os.Bundle;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class BatchActivity extends TitleBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);

        findViewById(R.id.btn_group_bind).setOnClickListener(view -> {
            // ScanButtonActivity.start takes the mode number first, then the title and the prompt.
            ScanButtonActivity.start(this, 4, "绑定生长线", "扫描生长线");
        });

        findViewById(R.id.btn_group_split).setOnClickListener(view -> {
            ScanButtonActivity.start(this, 1, "绑定批次号", "扫描批次号");
        });
    }
}
