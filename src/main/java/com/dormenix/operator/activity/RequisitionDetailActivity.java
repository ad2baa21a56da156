/*
 * Shows one application, with its material lines, applicant, status and dates, and agree and
 * reject buttons for some viewers. onCreate reads the application JSON and a type number from the
 * launching intent, binds that record at once, then requests the full record. The reply arrives in
 * onMsg(ApprovalDetailResult) and is bound again over the same views. The buttons send an approval
 * through ApiClient, and onMsg(BaseResult) handles the replies with ids 20 and 21, closing the
 * screen with RESULT_OK on success.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ApiClient;
import app.common.core.callback.DetailCallback;
import app.image.AvatarTarget;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.ApprovalDetailResult;
import com.dormenix.operator.api.bean.ApprovalMaterial;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.base.TitleBarActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequisitionDetailActivity extends TitleBarActivity {

    public LinearLayout materialContainer, approvedContainer, actionContainer;
    public TextView nameView, statusView, deptView, createDateView, approvedDateView, listTitleView;
    public ImageView avatarView;
    /**
     * Application currently shown; the first entry of the detail reply replaces it.
     */
    public Application application;
    /**
     * Viewer type from the intent, 4 by default; the action buttons can show only when it is 1.
     */
    public int type;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requisition_detail);
        materialContainer = findViewById(R.id.ll_container);
        nameView = findViewById(R.id.tv_name);
        statusView = findViewById(R.id.tv_status);
        deptView = findViewById(R.id.tv_dept);
        createDateView = findViewById(R.id.tv_create);
        approvedDateView = findViewById(R.id.tv_approved);
        approvedContainer = findViewById(R.id.ll_approved);
        actionContainer = findViewById(R.id.ll_action);
        listTitleView = findViewById(R.id.tv_list_title);
        avatarView = findViewById(R.id.iv_avatar);
        Intent intent = getIntent();
        // With no intent, or no application parsed from it, there is nothing to show, so the
        // screen closes before binding.
        if (intent == null) {
            finish();
            return;
        }
        application = new Gson().fromJson(intent.getStringExtra("application"), Application.class);
        type = intent.getIntExtra("type", 4);
        if (application == null) {
            finish();
            return;
        }

        findViewById(R.id.btn_agree).setOnClickListener(view -> {
            if (application == null) return;
            // Agree and reject differ only in the request id (20 or 21) and the status number (2
            // or 3); onMsg(BaseResult) matches the same request ids.
            ApiClient.getInstance().approve(20, application.id, 2, application.type);
        });

        findViewById(R.id.btn_reject).setOnClickListener(view -> {
            if (application == null) return;
            ApiClient.getInstance().approve(21, application.id, 3, application.type);
        });

        // Binds the record from the intent first, so the screen shows what is already known while
        // the detail request runs.
        bindApplication(application);
        ApiClient.getInstance().service.getAuditDetail(application.id).enqueue(new DetailCallback<>());
    }

    /**
     * Rebuilds every view from the given application; the material container is cleared first, so
     * binding again after the detail reply replaces the rows instead of adding more.
     */
    public final void bindApplication(Application application) {
        List<ApprovalMaterial> materials = application.useList;
        materialContainer.removeAllViews();
        if (materials != null) {
            int idx = 1;
            for (ApprovalMaterial item : materials) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_material_requisition, materialContainer, false);
                materialContainer.addView(view);
                TextView indexView = view.findViewById(R.id.tv_index);
                TextView materialNameView = view.findViewById(R.id.tv_name);
                TextView amountView = view.findViewById(R.id.tv_amount);
                // Each material row is numbered from 1 and shows its count as "× n".
                indexView.setText(String.valueOf(idx));
                materialNameView.setText(item.materialName);
                amountView.setText(String.format("× %d", item.num));
                idx++;
            }
        }

        statusView.setTextColor(getResources().getColor(application.getTextColor()));
        statusView.setText(getString(application.getStatusString()));
        nameView.setText(application.applyerName);
        deptView.setText(application.applyerOrgName);
        // createDate is read as milliseconds since the epoch.
        createDateView.setText(dateFormat.format(new Date(application.createDate)));
        long editDate = application.editDate;
        // The approval date row shows only when an edit time exists and checkStatus is not 1;
        // otherwise it is hidden.
        if (editDate != 0 && application.checkStatus != 1) {
            approvedDateView.setText(dateFormat.format(new Date(editDate)));
            approvedContainer.setVisibility(View.VISIBLE);
        } else
            approvedContainer.setVisibility(View.GONE);

        // A checkStatus of 2 hides the buttons for every viewer; for any other status, only type 1
        // sees them.
        if (application.checkStatus == 2)
            actionContainer.setVisibility(View.GONE);
        else
            actionContainer.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        titleBar.setTitle(application.getTypeString() + "申请");
        listTitleView.setText(application.getTypeString() + "申请明细");
        Glide.with(this)
                .load(application.personImgUrl)
                .asBitmap()
                .placeholder(R.drawable.ic_touxiang)
                .into(new AvatarTarget(avatarView));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult result) {
        // Only replies to the agree (20) and reject (21) requests are handled; other ids fall
        // through the switch.
        switch (result.id) {
            case 21:
            case 20:
                if (result.ok) {
                    Toast.makeText(this, getString(R.string.op_success), Toast.LENGTH_SHORT).show();
                    actionContainer.setVisibility(View.GONE);
                    // Signals success to the launching activity before closing; a failure keeps
                    // the screen open and shows the server's message.
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(ApprovalDetailResult result) {
        List<Application> list = result.list;
        // A missing or empty detail list closes the screen.
        if (list == null || list.isEmpty()) {
            finish();
            return;
        }
        // Only the first returned application is used.
        application = result.list.get(0);
        bindApplication(application);
    }
}
