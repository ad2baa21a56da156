package com.dormenix.operator.activity;

import android.os.Bundle;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class BatchActivity extends TitleBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);

        // Both buttons open ScanButtonActivity and differ only in the type code and labels. The
        // type value must match what ScanButtonActivity handles.
        findViewById(R.id.btn_group_bind).setOnClickListener(view -> {
            String title = "绑定生长线";
            String subTitle = "扫描生长线";
            int type = 4;
            ScanButtonActivity.start(this, type, title, subTitle);
        });

        // Same screen as the bind button above, but with type 1 and batch-number labels.
        findViewById(R.id.btn_group_split).setOnClickListener(view -> {
            String title = "绑定批次号";
            String subTitle = "扫描批次号";
            int type = 1;
            ScanButtonActivity.start(this, type, title, subTitle);
        });
    }
}
