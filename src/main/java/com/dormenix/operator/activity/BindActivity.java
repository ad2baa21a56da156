/*
 * Lets an operator attach scanned goods QR codes to a production batch (type 1) or to a production
 * line (any other type) and submit the binding. A scan result arrives in onActivityResult, which
 * keeps the raw code in pendingQrCode or pendingBatchCode and queues a server lookup. The EventBus
 * onMsg handlers then read those pending codes, update the list or header, and refresh the confirm
 * button. The confirm click sends bindGoods or bindGoodsWithQrCode. The BaseResult or CountedFlag
 * handler that matches request id 10 or 10003 then shows the success screen and closes this one.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.download.ApkDownloader;
import app.core.ApiClient;
import app.core.PrefsStore;
import app.event.CountedFlag;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.BatchInfo;
import com.dormenix.operator.api.bean.BatchInfoRequest;
import com.dormenix.operator.api.bean.ProductLineInfo;
import com.dormenix.operator.api.bean.QrCode;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定生产批次
 **/
public class BindActivity extends TitleBarActivity {
    public TextView nameText;
    public TextView idText;
    public RecyclerView goodsList;
    public TextView indexText;
    public TextView confirmButton;
    public TextView hintText;
    public int type;
    /**
     * Maximum number of goods codes, read once from the productCodeLimitNum preference at
     * construction. A value of 0, which is also the default, means no limit, because onMsg(QrCode)
     * only checks the limit when it is non-zero.
     */
    public int codeLimit;
    /**
     * Goods code from the latest scan, kept until the lookup reply arrives, because onMsg(QrCode)
     * copies it into the reply object. An empty value makes that handler show a retry toast
     * instead of adding a row.
     */
    public String pendingQrCode;
    /**
     * Batch or line code from the latest 121 scan. It is written into batch.qrCode or
     * productLine.qrCode when the lookup reply arrives.
     */
    public String pendingBatchCode;
    /**
     * Codes bound so far, in scan order. The adapter, the counter text and the confirm handler all
     * read this same list.
     */
    public List<QrCode> qrCodes;
    public BatchInfo batch;
    public ProductLineInfo productLine;

    public BindActivity() {
        qrCodes = new ArrayList<>();
        pendingQrCode = "";
        codeLimit = PrefsStore.getInstance().getInt("productCodeLimitNum", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);

        // A type of 1 selects a batch, and every other value except the -1 default is handled as a
        // production line.
        type = getIntent().getIntExtra("type", -1);
        if (type == -1) {
            finish();
        }

        goodsList = findViewById(R.id.rv_goods);
        indexText = findViewById(R.id.tv_index);
        nameText = findViewById(R.id.tv_name);
        idText = findViewById(R.id.tv_id);
        hintText = findViewById(R.id.tv_hint);

        // Validation runs on every click, whatever colour the button shows. It checks the target
        // first and then the list, and sends the request only when both are set. The outcome
        // arrives later through onMsg(BaseResult) or onMsg(CountedFlag).
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            String error = null;
            if (type == 1 && batch == null) {
                error = "批次号不能为空";
            } else if (type == 2 && productLine == null) {
                error = "生产线不能为空";
            } else if (qrCodes.isEmpty()) {
                error = "商品ID不能为空";
            } else {
                List<String> codes = new ArrayList<>();
                for (QrCode qrCode : qrCodes) {
                    codes.add(qrCode.qrCode);
                }
                if (type == 1) {
                    // The ids 10 and 10003 are the ones the result handlers match on, so changing
                    // one here needs the same change there.
                    ApiClient.getInstance().bindGoods(10, batch.qrCode, codes);
                } else {
                    ApiClient.getInstance().bindGoodsWithQrCode(10003, productLine.qrCode, codes);
                }
            }

            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        });

        // Passes the current list size together with request code 103, which onActivityResult
        // treats as a goods scan.
        findViewById(R.id.btn_scan_goods).setOnClickListener(v -> ScanActivity.startScan(this, 103, qrCodes.size(), "扫描商品二维码"));
        goodsList.setAdapter(new QrCodeAdapter());
        goodsList.setLayoutManager(new LinearLayoutManager(this));
        refreshList();
        updateConfirmButton();


        // 批次
        if (type == 1) {
            // Empty placeholders until the batch or line lookup fills in the header.
            nameText.setText(String.format("生产批次：%s %s", "", ""));
        } else {
            nameText.setText(String.format("生产线：%s %s", "", ""));
        }

        idText.setText(String.format(getString(R.string.ids), ""));
        findViewById(R.id.ll_name).setOnClickListener(v -> {
            ScanActivity.startScan(this, 121, -1, "扫描批次二维码");
        });
        // The target scan opens straight away, so choosing the batch or line always comes first.
        // Tapping the header row rescans it.
        ScanActivity.startScan(this, 121, -1, "扫描批次二维码");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled scans and empty results are ignored and leave all state unchanged.
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if (TextUtils.isEmpty(result)) {
                return;
            }

            // 商品二维码
            if (requestCode == 103) {
                // Duplicates are rejected before any lookup is sent, by comparing the raw scanned
                // text.
                for (QrCode item : qrCodes) {
                    if (TextUtils.equals(item.qrCode, result)) {
                        Toast.makeText(this, "此 ID 已在列表中", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (type == 1) {
                    // Set before enqueuing because the reply handler reads it. A second scan
                    // before the reply overwrites it, so the reply is paired with the newest code.
                    pendingQrCode = result;
                    ApkDownloader.enqueue(ApiClient.getInstance().service.queryQrCodeForBindBatch(result));
                } else {
                    pendingQrCode = result;
                    ApkDownloader.enqueue(ApiClient.getInstance().service.queryQrCodeForBindLine(result));
                }
            }

            // 批次或生产线二维码
            if (requestCode == 121) {
                if (type == 1) {
                    pendingBatchCode = result;
                    ApkDownloader.enqueue(ApiClient.getInstance().service.queryBatchInfo(new BatchInfoRequest(result)));
                } else {
                    pendingBatchCode = result;
                    ApkDownloader.enqueue(ApiClient.getInstance().service.queryProductLineInfo(new BatchInfoRequest(result)));
                }
            }
        }
    }

    /**
     * Shows the count against the limit, e.g. 2 codes with codeLimit 5 gives "2/5". It swaps the
     * empty hint for the list once at least one code is present.
     */
    public final void refreshList() {
        indexText.setText(String.format("%s/%s", qrCodes.size(), codeLimit));
        if (qrCodes.isEmpty()) {
            hintText.setVisibility(View.VISIBLE);
            goodsList.setVisibility(View.GONE);
        } else {
            hintText.setVisibility(View.GONE);
            goodsList.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(QrCode qrCode) {
        // Only replies typed QrCode.GOODS are accepted, and the reply's own qrCode is replaced
        // with the code that was actually scanned.
        if (qrCode.qrType == QrCode.GOODS) {
            if (!TextUtils.isEmpty(pendingQrCode)) {
                qrCode.qrCode = pendingQrCode;
                // With codeLimit 3 and three codes listed, 3 <= 3, so a fourth code is refused.
                // With codeLimit 0 this check is skipped entirely.
                if (codeLimit != 0 && codeLimit <= qrCodes.size()) {
                    Toast.makeText(this, getString(R.string.list_too_long), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The list, counter and button state are refreshed together so that they always
                // agree.
                qrCodes.add(qrCode);
                goodsList.getAdapter().notifyDataSetChanged();
                refreshList();
                updateConfirmButton();
            } else {
                Toast.makeText(this, "请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请扫商品二维码", Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BatchInfo batch) {
        this.batch = batch;
        // The stored code is the scanned one, which the bind request and the success message use
        // later.
        this.batch.qrCode = pendingBatchCode;
        nameText.setText(String.format("生产批次：%s %s", batch.produceBatchCode, batch.name));
        idText.setText(String.format(getString(R.string.ids), this.batch.qrCode));
        // Rows scanned before the batch show its name now.
        goodsList.getAdapter().notifyDataSetChanged();
        updateConfirmButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(ProductLineInfo line) {
        // Rows are not redrawn here, because the adapter hides the name column for every type
        // other than 1.
        this.productLine = line;
        this.productLine.qrCode = pendingBatchCode;
        nameText.setText(String.format("生产线：%s", line.produceLineCode));
        idText.setText(String.format(getString(R.string.ids), this.productLine.qrCode));
        updateConfirmButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(BaseResult result) {
        // Only the reply to request 10, the batch bind, is handled. On success it opens the
        // success screen with the batch name and code, then closes this screen; otherwise it shows
        // the server message.
        if (result.id == 10) {
            if (result.ok) {
                OkActivity.showWithDefaults(this, getString(R.string.bind_production_batch), getString(R.string.batch_bound), getString(R.string.thanks), String.format(getString(R.string.batch_info), batch.name, batch.qrCode), R.drawable.ic_bind_batch, getString(R.string.confirm));
                finish();
            } else {
                Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(CountedFlag result) {
        // Line binds report back with request id 10003 through CountedFlag, whose label carries
        // the failure text.
        if (result.requestId == 10003) {
            if (result.ok) {
                OkActivity.showWithDefaults(this, getString(R.string.bind_production_batch), getString(R.string.batch_bound), getString(R.string.thanks), String.format(getString(R.string.batch_info), productLine.produceLineCode, productLine.qrCode), R.drawable.ic_bind_batch, getString(R.string.confirm));
                finish();
            } else {
                Toast.makeText(this, result.label, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Only changes the button colour. The enabled state follows the same target-and-list rule that
     * the click handler checks.
     */
    public final void updateConfirmButton() {
        boolean enable;
        if (type == 1) {
            enable = batch != null && !qrCodes.isEmpty();
        } else {
            enable = productLine != null && !qrCodes.isEmpty();
        }

        // The button view is looked up on first use and cached in confirmButton.
        if (confirmButton == null) {
            confirmButton = findViewById(R.id.tv_confirm);
        }

        if (enable) {
            confirmButton.setBackgroundColor(getResources().getColor(R.color.confirm_enable));
        } else {
            confirmButton.setBackgroundColor(getResources().getColor(R.color.confirm_disable));
        }
    }

    /**
     * Renders qrCodes in order with a 1-based index. The batch name column appears only for type
     * 1, and only once a batch is known.
     */
    public class QrCodeAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bind_goods, parent, false);
            return new QrCodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            QrCodeViewHolder vh = (QrCodeViewHolder) holder;
            vh.item = qrCodes.get(position);
            vh.indexText.setText(String.valueOf(position + 1));
            if (type == 1 && batch != null) {
                vh.nameText.setVisibility(View.VISIBLE);
                vh.nameText.setText(batch.name);
            } else {
                vh.nameText.setVisibility(View.GONE);
            }
            vh.idText.setText(vh.item.qrCode);
        }

        @Override
        public int getItemCount() {
            return qrCodes.size();
        }
    }

    public class QrCodeViewHolder extends RecyclerView.ViewHolder {
        public TextView idText;
        public TextView nameText;
        public TextView indexText;
        public QrCode item;

        public QrCodeViewHolder(@NonNull View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.tv_index);
            nameText = itemView.findViewById(R.id.tv_name);
            idText = itemView.findViewById(R.id.tv_id);
            // Removes this row's item from the shared list, then refreshes the adapter, counter
            // and button so they reflect the new size.
            itemView.findViewById(R.id.iv_delete).setOnClickListener(v -> {
                qrCodes.remove(item);
                goodsList.getAdapter().notifyDataSetChanged();
                refreshList();
                updateConfirmButton();
            });
        }
    }

}
