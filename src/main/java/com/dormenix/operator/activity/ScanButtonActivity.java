/*
 * Shows one button whose label and screen title come from start's extras and which opens a binding
 * screen chosen by type, then closes itself. Types 1 and 4 open BindActivity with type 1 or 2;
 * types 2 and 3 open GroupBindActivity with isBind true only for type 2.
 */
package com.dormenix.operator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class ScanButtonActivity extends TitleBarActivity {

    public int type;
    public String text;
    public String title;

    public static void start(Context context, int type, String title, String text) {
        Intent intent = new Intent(context, ScanButtonActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_button);


        Intent intent = getIntent();
        // Each missing input (no intent, a type of -1, or empty text) returns early and leaves the
        // button without a click handler.
        if (intent == null) {
            return;
        }

        type = intent.getIntExtra("type", -1);
        if (type == -1) {
            return;
        }

        text = intent.getStringExtra("text");
        if (TextUtils.isEmpty(text)) {
            return;
        }

        title = intent.getStringExtra("title");
        titleBar.setTitle(title);

        Button button = findViewById(R.id.btn_scan);
        button.setText(text);
        button.setOnClickListener(v -> {
            // A type outside 1 to 4 passes both checks and the click does nothing.
            if (type == 1 || type == 4) {
                Intent goIntent = new Intent(this, BindActivity.class);
                goIntent.putExtra("type", type == 1 ? 1 : 2);
                startActivity(goIntent);
                finish();
            }

            if (type == 2 || type == 3) {
                Intent goIntent = new Intent(this, GroupBindActivity.class);
                goIntent.putExtra("isBind", type == 2);
                startActivity(goIntent);
                finish();
            }
        });
    }
}
