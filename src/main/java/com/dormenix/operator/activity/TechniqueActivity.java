/*
 * Binds a scanned production batch to a chosen process technique. onCreate requests a location and
 * starts ScanActivity in immediate mode with count -1. The scanned code is stored and the
 * technique list is requested, and the BatchTechResult event that follows opens TechniqueFragment.
 * submitTech then sends the chosen BatchTech's id, scanCode and the latest location with callback
 * id 11, and a successful BaseResult with that id opens OkActivity. EmptyHolder and SingleText
 * events just close the screen.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import app.net.ApiCallback;
import app.core.ApiClient;
import app.core.LocationHelper;
import app.event.EmptyHolder;
import app.event.SingleText;
import app.event.ValueText;
import app.ui.fragment.TechniqueFragment;
import app.download.ApkDownloader;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.BatchTech;
import com.dormenix.operator.api.bean.BatchTechResult;
import com.dormenix.operator.api.bean.ProcessTechRequest;
import com.dormenix.operator.base.TitleBarActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TechniqueActivity extends TitleBarActivity {

    public BatchTech batchTech;
    /**
     * Empty until a ValueText location event arrives; if none comes, the empty string is sent
     * as-is.
     */
    public String location = "";

    public String scanCode;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(EmptyHolder msg) {
        finish();
    }

    public void submitTech(BatchTech batchTech) {
        // Stores the choice before the request so the result handler can name it in the
        // confirmation.
        this.batchTech = batchTech;
        ApiClient.getInstance().service.bindBatchForArt(new ProcessTechRequest(this.batchTech.id, this.scanCode, this.location)).enqueue(new ApiCallback(11));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult event) {
        switch (event.id) {
            case 11: {
                if (event.ok) {
                    // Without a stored choice the success can't be described, so the user is asked
                    // to retry and the screen stays open.
                    if (batchTech == null) {
                        Toast.makeText(this, "操作失败，请返回重试", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        OkActivity.showWithDefaults(
                                this,
                                batchTech.name,
                                String.format(getString(R.string.technique_tips), batchTech.name),
                                getString(R.string.thanks),
                                "",
                                R.drawable.ic_done,
                                getString(R.string.confirm)
                        );

                        finish();
                    }
                } else {
                    // Every failure for id 11 shows the same message asking for a valid batch QR
                    // code.
                    Toast.makeText(this, "请扫描正确的生产批次二维码", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(SingleText msg) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BatchTechResult result) {
        showTechList(result);
    }

    public void showTechList(BatchTechResult result) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, new TechniqueFragment(result.list), TechniqueFragment.class.getSimpleName())
                .commit();

        titleBar.setTitle("选择生产工艺");
    }

    /**
     * Sticky subscription: on registration it receives the last posted ValueText, so a location
     * found before this screen opened still lands here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocation(ValueText event) {
        location = event.text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technique);

        LocationHelper.getInstance().requestLocationIfFresh();

        // Count -1 makes ScanActivity return the first decode without its success dialog; the
        // result comes back under 10020.
        ScanActivity.startScan(this, 10020, -1, "扫描批次二维码");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10020: {
                if (resultCode == RESULT_OK && data != null) {
                    String code = data.getStringExtra("result");
                    // An empty code closes the screen after a toast, while a cancelled scan,
                    // lacking RESULT_OK or data, closes it silently below.
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(this, "扫描失败，请重试", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    this.scanCode = code;
                    // Keeps the code for submitTech; the technique list arrives later through
                    // onMsg(BatchTechResult).
                    ApkDownloader.enqueue(ApiClient.getInstance().service.getArtList(code));
                } else {
                    finish();
                }
            }
            break;
        }
    }
}
