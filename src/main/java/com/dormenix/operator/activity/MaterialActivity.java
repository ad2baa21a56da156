/*
 * Menu screen whose five rows each open one screen: ApprovalActivity, PurchaseActivity,
 * RequisitionActivity, ReturnActivity or MyApprovalActivity.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dormenix.operator.R;
import com.dormenix.operator.base.TitleBarActivity;

public class MaterialActivity extends TitleBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);

        // Each row starts its activity with a bare intent, so the target screens get no extras
        // from here.
        findViewById(R.id.ll_approve).setOnClickListener(v -> startActivity(new Intent(this, ApprovalActivity.class)));

        findViewById(R.id.ll_purchase).setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

        findViewById(R.id.ll_requisition).setOnClickListener(v -> startActivity(new Intent(this, RequisitionActivity.class)));

        findViewById(R.id.ll_return).setOnClickListener(v -> startActivity(new Intent(this, ReturnActivity.class)));

        findViewById(R.id.ll_my).setOnClickListener(v -> startActivity(new Intent(this, MyApprovalActivity.class)));
    }
}
