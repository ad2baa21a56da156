/*
 * Shows one purchase application, first from the JSON passed in the intent and then again from the
 * server's audit detail, and lets an approver agree to it or reject it. onCreate finishes at once
 * if the intent or application is missing; otherwise it renders what it has and requests the
 * detail. onMsg(ApprovalDetailResult) replaces application with the first returned entry and
 * renders again. showApplication rebuilds the material rows and totals on every call, and
 * showTotal formats the sum. Approval calls carry request ids 20 and 21, which onMsg(BaseResult)
 * matches before reporting and closing.
 */
package com.dormenix.operator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.callback.DetailCallback;
import app.core.ApiClient;
import app.ui.list.CommaReplacementSpan;
import app.image.AvatarTarget;
import com.example.app.util.MoneyFormatter;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.Application;
import com.dormenix.operator.api.bean.ApprovalDetailResult;
import com.dormenix.operator.api.bean.ApprovalMaterial;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.base.TitleBarActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseDetailActivity extends TitleBarActivity {

    public LinearLayout container;
    public TextView nameView;
    public TextView statusView;
    public TextView deptView;
    public TextView totalSumView;
    public TextView totalSumBigView;
    public TextView createView;
    public TextView approvedView;
    public LinearLayout approvedLayout;
    public LinearLayout actionLayout;
    public ImageView avatarView;
    /**
     * Screen mode from the intent, defaulting to 4. Only 1 shows the approve and reject buttons,
     * and 2 is set after a successful decision.
     */
    public int type;

    public Application application;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public NumberFormat numberFormat = NumberFormat.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_detail);
        // 1. 采购申请明细
        container = findViewById(R.id.ll_container);

        // 2. 标题申请人
        nameView = findViewById(R.id.tv_name);

        // 3. 申请状态
        statusView = findViewById(R.id.tv_status);

        // 4. 部门
        deptView = findViewById(R.id.tv_dept);

        // 5. 采购汇总
        totalSumView = findViewById(R.id.tv_total_sum);
        totalSumBigView = findViewById(R.id.tv_total_sum_big);

        // 6. 申请时间
        createView = findViewById(R.id.tv_create);

        // 7. 审批时间
        approvedView = findViewById(R.id.tv_approved);
        approvedLayout = findViewById(R.id.ll_approved);
        actionLayout = findViewById(R.id.ll_action);

        avatarView = findViewById(R.id.iv_avatar);

        Intent intent = getIntent();
        // Without an intent or a parseable application there is nothing to show, so the screen
        // closes before any listener or request is set up.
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
        findViewById(R.id.btn_agree).setOnClickListener(v -> {
            if (application == null)
                return;
            // Request id 20 for agree and 21 for reject let onMsg(BaseResult) tell the replies
            // apart; 2 and 3 are the statuses sent with each.
            ApiClient.getInstance().approve(20, application.id, 2, application.type);
        });
        findViewById(R.id.btn_reject).setOnClickListener(v -> {
            if (application == null)
                return;
            ApiClient.getInstance().approve(21, application.id, 3, application.type);
        });

        // Renders the intent's data at once; the detail request then re-renders when
        // onMsg(ApprovalDetailResult) receives the reply.
        showApplication(application);
        ApiClient.getInstance().service.getAuditDetail(application.id).enqueue(new DetailCallback<>());
    }

    public final void showApplication(Application application) {
        // 0. 采购明细
        List<ApprovalMaterial> materialList = application.buyList;
        // Clears earlier rows because this method runs again when the detail arrives.
        container.removeAllViews();
        if (materialList == null) {
            // With no material list, both total views show 0.
            showTotal(0);
        } else {
            float sum = 0;
            for (int i = 0; i < materialList.size(); ++i) {
                ApprovalMaterial material = materialList.get(i);
                View view = LayoutInflater.from(this).inflate(R.layout.item_material_detail, container, false);
                container.addView(view);
                TextView indexView = view.findViewById(R.id.tv_index);
                TextView totalView = view.findViewById(R.id.tv_total);
                TextView materialNameView = view.findViewById(R.id.tv_name);
                TextView priceView = view.findViewById(R.id.tv_price);
                TextView numView = view.findViewById(R.id.tv_num);
                TextView providerView = view.findViewById(R.id.tv_provider);
                indexView.setText(String.format("采购申请明细(%d)", i + 1));
                SpannableStringBuilder builder = new SpannableStringBuilder(String.format(getString(R.string.yuan), material.totalPrice));
                // Each row total gets comma spans left of the first '.' in its formatted text,
                // using the same three-digit grouping as showTotal.
                int index = builder.toString().indexOf('.');
                if (index == -1)
                    index = builder.length();
                index = index - 3;
                while (index > 0) {
                    builder.setSpan(new CommaReplacementSpan(), index - 1, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = index - 3;
                }

                totalView.setText(builder);
                materialNameView.setText(material.materialName);
                priceView.setText(numberFormat.format(material.price));
                numView.setText(numberFormat.format(material.num));
                providerView.setText(material.supplierName);
                // The sum uses float and adds the server's per-row totalPrice values, not price ×
                // num.
                sum += material.totalPrice;
            }
            showTotal(sum);
        }
        // 3. 申请状态
        statusView.setTextColor(getResources().getColor(application.getTextColor()));
        statusView.setText(getString(application.getStatusString()));
        // 2. 申请人
        nameView.setText(application.applyerName);
        // 4. 部门
        deptView.setText(application.applyerOrgName);
        // 6. 申请时间
        createView.setText(dateFormat.format(new Date(application.createDate)));
        // 7. 审批时间
        if (application.editDate == 0 || application.checkStatus == 1) {
            approvedLayout.setVisibility(View.GONE);
        } else {
            approvedView.setText(dateFormat.format(new Date(application.editDate)));
            approvedLayout.setVisibility(View.VISIBLE);
        }
        // 审批申请
        if (application.checkStatus == 2)
            actionLayout.setVisibility(View.GONE);
        else
            actionLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        Glide.with(this).load(application.personImgUrl).asBitmap().placeholder(R.drawable.ic_touxiang).into(new AvatarTarget(avatarView));
    }

    /**
     * Formats sum to two decimals, groups the integer part with comma spans, and passes the same
     * text to MoneyFormatter for the large view. For 1234567.5 the text is "1234567.50": the '.'
     * at 7 gives 4, marking character 3, then 1, marking character 0.
     */
    public final void showTotal(float sum) {
        @SuppressLint("DefaultLocale") SpannableStringBuilder builder = new SpannableStringBuilder(String.format("%.2f", sum));
        int index = builder.toString().indexOf('.');
        if (index == -1)
            index = builder.length();
        index = index - 3;
        while (index > 0) {
            builder.setSpan(new CommaReplacementSpan(), index - 1, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = index - 3;
        }
        totalSumView.setText(builder);
        // A MoneyFormatter failure is only logged; the small view is already set, and the large
        // view keeps its previous text.
        try {
            totalSumBigView.setText(MoneyFormatter.format(String.format("%.2f", sum)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(ApprovalDetailResult result) {
        // An empty reply closes the screen, since there is no application to show.
        if (result.list == null || result.list.isEmpty()) {
            finish();
            return;
        }
        application = result.list.get(0);
        showApplication(application);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult result) {
        // Handles only replies to the agree and reject calls made from this screen.
        if (result.id != 20 && result.id != 21)
            return;
        if (result.ok) {
            Toast.makeText(this, getString(R.string.op_success), Toast.LENGTH_SHORT).show();
            actionLayout.setVisibility(View.GONE);
            // Marks the screen as no longer awaiting a decision and returns RESULT_OK to the
            // caller before closing.
            type = 2;
            setResult(RESULT_OK, new Intent());
            finish();
        } else
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
    }
}
