/*
 * Collects scanned goods or child sets under one scanned container set and asks the server to bind
 * them to it, or to unbind them when the isBind extra is false. Scans go through ScanActivity with
 * request code 106 for the container and 103 for entries. onActivityResult stores the code in
 * qrCode and starts a lookup. The main-thread GroupResult and ProductResult handlers check each
 * answer, stamp that code on it and fill group or items. Above setLevel 2 the container holds sets
 * one level lower, otherwise goods. Confirming sends one request tagged 30, and its successful
 * BaseResult opens the done screen and closes this one.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.download.ApkDownloader;
import app.net.ApiCallback;
import app.core.ApiClient;
import app.core.LocationHelper;
import app.core.PrefsStore;
import app.event.ValueText;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.GroupBindGroupRequest;
import com.dormenix.operator.api.bean.GroupBindRequest;
import com.dormenix.operator.api.bean.GroupResult;
import com.dormenix.operator.api.bean.ProductResult;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 集合绑定
public class GroupBindActivity extends TitleBarActivity {
    public TextView tvName;
    public TextView tvId;
    public TextView tvIndex;
    public RecyclerView goodsList;
    public TextView tvHint;
    /**
     * Set lazily by refreshConfirmButton on its first call, while onCreate wires the click
     * listener through a local variable of the same name.
     */
    public TextView confirmButton;
    /**
     * The container scanned with request code 106. It is null until a set lookup answers, and is
     * reset to null when a new container scan returns.
     */
    public GroupResult group; // 集合
    /**
     * true binds entries to the container and false unbinds them; it is sent to the server as 1 or
     * 0.
     */
    public boolean isBind = true; // 是否绑定
    /**
     * Code of the most recent scan, which the result handlers copy onto the answer they receive
     * next.
     */
    public String qrCode = ""; // 二维码
    /**
     * Filled by onLocation, and still empty at confirm time if no location event has arrived.
     */
    public String location = ""; // 地址
    // 商品或集合列表
    public List<Object> items = new ArrayList<>();
    // 最大的数量
    public int itemLimit = PrefsStore.getInstance()
            .getInt("productCodeLimitNum", 0);

    /**
     * Ignores cancelled scans and empty codes; otherwise it records the code in qrCode and
     * enqueues one lookup. With no container yet, a 103 scan looks up goods because group is null;
     * under a container above level 2 it looks up a set instead. A 106 scan clears the shown
     * container and group first, so the set that answers becomes the new container rather than a
     * child.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 @Nullable Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("result");
            if (TextUtils.isEmpty(code)) return;
            // 直接扫商品(查询一个)
            if (requestCode == 103) {
                // 集合级别大于2
                if (group != null && group.setLevel > 2) {
                    // 联网: 扫描商品，得到集合信息
                    ApkDownloader.enqueue(ApiClient.getInstance().service.querySetQrCodeInfo(
                            new Goods(this.qrCode = code)));
                }
                // 商品状态
                else {
                    // 联网: 扫描商品，得到商品信息
                    ApkDownloader.enqueue(ApiClient.getInstance().service.queryProductQrCodeInfo(
                            new Goods(this.qrCode = code)));
                }
            }
            // 扫描集合
            if (requestCode == 106) {
                // 清空名称和ID
                tvName.setText("");
                // Formatting set_id with an empty string shows the label with no code until the
                // new container arrives.
                tvId.setText(String.format(getString(R.string.set_id), ""));
                // With group null, onMsg(GroupResult) treats the next set answer as the container
                // and refilters the list for it.
                group = null;
                // 联网: 扫描集合，得到集合信息
                ApkDownloader.enqueue(ApiClient.getInstance().service.querySetQrCodeInfo(
                        new Goods(this.qrCode = code)));
            }
        }
    }

    /**
     * Binds views, reads the bind mode, wires the confirm and scan buttons and paints the
     * empty-list state, then opens the container scan at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_bind);

        this.tvName = findViewById(R.id.tv_name);
        this.tvId = findViewById(R.id.tv_id);
        this.tvIndex = findViewById(R.id.tv_index);
        this.goodsList = findViewById(R.id.rv_goods);
        this.tvHint = findViewById(R.id.tv_hint);
        final TextView confirmButton = findViewById(R.id.tv_confirm);

        // 如果Intent是空的或者是极端情况
        Intent preIntent = getIntent();
        if (preIntent != null) {
            // Defaults to binding when the extra is absent.
            isBind = preIntent.getBooleanExtra("isBind", true);
        }

        titleBar.setTitle(isBind ? "装车/装箱" : "卸货/拆箱");
        tvName.setText("");
        tvId.setText(String.format(getString(R.string.set_id), ""));
        confirmButton.setText("确认");

        // The listener checks group and items itself, because refreshConfirmButton only recolours
        // the button and never disables it.
        confirmButton.setOnClickListener(v -> {
            // 集合名称(检查)
            if (group == null) {
                Toast.makeText(this, "集合不能为空", Toast.LENGTH_SHORT).show();
            }
            // 二维码列表(检查)
            else if (items.isEmpty()) {
                Toast.makeText(this, "二维码列表不能为空", Toast.LENGTH_SHORT).show();
            }
            // OK
            else {
                // 集合级别大于2
                if (group.setLevel > 2) {
                    // Above level 2 every entry came from a set lookup, or was dropped when the
                    // container arrived, so all are GroupResult.
                    List<GroupResult> groupList = new ArrayList<>();
                    for (Object o : items) {
                        groupList.add((GroupResult) o);
                    }
                    // 联网: 集合绑定集合
                    ApiClient.getInstance().service.setBindGroupSet(
                            new GroupBindGroupRequest(group.qrCode, groupList,
                                    isBind ? 1 : 0, this.location))
                            .enqueue(new ApiCallback(30));
                }
                // 集合级别不大于2
                else {
                    // Under a container of level 2 or below, goods scans ask for products and the
                    // container's arrival drops other entries, so the list is cast to
                    // ProductResult.
                    List<ProductResult> productList = new ArrayList<>();
                    for (Object o : items) {
                        productList.add((ProductResult) o);
                    }
                    // 联网: 集合绑定商品
                    ApiClient.getInstance().service.setBindProduct(
                            new GroupBindRequest(group.qrCode, productList,
                                    isBind ? 1 : 0, this.location))
                            .enqueue(new ApiCallback(30));
                }
            }
        });

        // 使用数据
        goodsList.setAdapter(new GroupAdapter());
        goodsList.setLayoutManager(new LinearLayoutManager(this));

        // 获取地址
        LocationHelper.getInstance().requestLocationIfFresh();

        // 刷新信息
        refreshCount();
        // With items empty and group null, this shows 0/itemLimit, the hint instead of the list,
        // and the disabled colour.
        refreshConfirmButton();

        // 直接扫描商品
        findViewById(R.id.btn_scan_goods).setOnClickListener(v -> ScanActivity.startScan(
                this, 103,
                items.size(), "扫描集合/商品二维码"));

        // 扫描集合(第一步)
        findViewById(R.id.ll_name).setOnClickListener(v -> ScanActivity.startScan(this,
                106,
                -1, "扫描集合二维码"));

        // 扫描集合(立刻启动)
        // Nothing can be bound without a container, so its scan opens straight away.
        ScanActivity.startScan(this, 106,
                -1, "扫描集合二维码");
    }

    /**
     * Handles only id 30, the same tag the confirm button passes to ApiCallback. On success it
     * opens the done screen titled with the bind or split string and closes this activity;
     * otherwise it toasts the server message and keeps the list for another try.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(@NonNull BaseResult result) {
        switch (result.id) {
            // 集合绑定
            case 30:
                if (result.ok) {
                    OkActivity.showWithDefaults(this,
                            isBind ? getString(R.string.group_bind)
                                    : getString(R.string.group_split),
                            String.format(getString(R.string.success),
                                    isBind ? getString(R.string.group_bind)
                                            : getString(R.string.group_split)),
                            getString(R.string.thanks), "",
                            R.drawable.ic_done,
                            getString(R.string.confirm));
                    // Closing right after the done screen starts means going back from it does not
                    // return to a list that was already sent.
                    finish();
                } else {
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Uses the enabled colour only when a container is set and the list is not empty. It changes
     * the background alone and leaves clicks to the listener's own checks.
     */
    public final void refreshConfirmButton() {
        boolean enable = !(group == null || items.isEmpty());
        // The field is still null on the first call, since onCreate keeps the button in a local,
        // so it is looked up here once.
        if (confirmButton == null) {
            confirmButton = findViewById(R.id.tv_confirm);
        }
        confirmButton.setBackgroundColor(getResources().getColor(
                enable ? R.color.confirm_enable : R.color.confirm_disable));
    }

    /**
     * Receives set lookups. If a container is already present, the set is a candidate child: a
     * duplicate id is refused, and the set is added only when it is exactly one level below the
     * container and the list is under setCodeLimitNum. With no container, the set becomes the
     * container.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(@NonNull GroupResult result) {
        // 如果已经拉取集合
        if (group != null) {
            // 判断是否在集合里面
            boolean find = false;
            // Only GroupResult entries are compared, so a product with the same id does not count
            // as a duplicate.
            for (Object o : items) {
                if (o instanceof GroupResult &&
                        ((GroupResult) o).id == result.id) {
                    find = true;
                    break;
                }
            }
            // 存在, 报错退出
            if (find) {
                Toast.makeText(this, "此 ID 已在列表中", Toast.LENGTH_SHORT).show();
            }
            // 不存在, 判断可行性
            else {
                // 1. 当前集合(必须大于新集合)
                // 2. 当前集合必须等于新集合的父集合
                if (group.setLevel < result.setLevel) {
                    // Example: a level 2 set scanned under a level 1 container ends here.
                    Toast.makeText(this, "无法将高级别集合绑定到低级别集合",
                            Toast.LENGTH_SHORT).show();
                } else if (group.setLevel == result.setLevel) {
                    Toast.makeText(this, "无法将集合绑定到同级别集合",
                            Toast.LENGTH_SHORT).show();
                } else if (group.setLevel == result.setLevel + 1) {
                    // Example: a level 4 container accepts a level 3 set, while a level 2 set
                    // reaches the last branch instead.
                    result.qrCode = qrCode;
                    // 超过最大的列表尺寸
                    int codeLimit = PrefsStore.getInstance()
                            .getInt("setCodeLimitNum", 0);
                    // setCodeLimitNum defaults to 0, and then every set is refused because the
                    // size is never below it. With a limit of 50, the fiftieth set goes in (size
                    // 49 < 50) and the fifty-first is refused (size 50).
                    if (items.size() >= codeLimit) {
                        Toast.makeText(this, getString(R.string.list_too_long),
                                Toast.LENGTH_SHORT).show();
                    }
                    // 可以放
                    else {
                        items.add(result);
                        // 刷新列表
                        goodsList.getAdapter().notifyDataSetChanged();
                        refreshCount();
                        // 刷新确定按钮
                        refreshConfirmButton();
                    }
                } else { // group.setLevel > result.setLevel + 1
                    // Reached when the container is two or more levels above the set, for example
                    // a level 4 container and a level 2 set.
                    Toast.makeText(this, "请勿跨级别绑定",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // 尚未拉取集合
        else {
            // 更新UI
            tvName.setText(result.name);
            // The container's id line shows the scanned code, not a field of the answer.
            tvId.setText(String.format(getString(R.string.set_id), qrCode));
            // 赋值
            result.qrCode = qrCode;
            // Assigned before the filter below, whose test reads group.setLevel.
            group = result;
            // Entries scanned before, for no set or a set of another level, cannot be bound to
            // this one: above level 2 it takes sets one level below it, otherwise goods.
            for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
                Object o = iterator.next();
                // Example: under a level 4 container, a stored level 3 set stays while goods and
                // level 2 sets are removed; under a level 2 container, only goods stay.
                if (group.setLevel > 2 ? !(o instanceof GroupResult) || ((GroupResult) o).setLevel != group.setLevel - 1
                        : !(o instanceof ProductResult)) {
                    iterator.remove();
                }
            }
            // A full refresh after the removals, so the row numbering restarts from 1.
            goodsList.getAdapter().notifyDataSetChanged();
            refreshCount();
            // 同样需要刷新确定按钮(在拉取第一个集合后)
            refreshConfirmButton();
        }
    }

    /**
     * Receives goods lookups and adds the product unless its id is already listed or the list has
     * reached productCodeLimitNum, which is read fresh on each call. It runs with or without a
     * container, so goods scanned first are kept and later filtered when a container arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(@NonNull ProductResult result) {
        // 判断是否在集合里面
        boolean find = false;
        for (Object o : items) {
            // Only ProductResult entries are compared, so a set with the same id is not treated as
            // a duplicate.
            if (o instanceof ProductResult &&
                    ((ProductResult) o).id == result.id) {
                find = true;
                break;
            }
        }
        // 存在, 报错退出
        if (find) {
            Toast.makeText(this, "此 ID 已在列表中", Toast.LENGTH_SHORT).show();
        }
        // 不存在, 尝试放入
        else {
            // 赋值
            result.qrCode = qrCode;
            // 超过最大的列表尺寸
            int scanLimit = PrefsStore.getInstance()
                    .getInt("productCodeLimitNum", 0);
            // Same rule as for sets: with the default 0 nothing is added, and with a limit of 3
            // the fourth scan is refused.
            if (items.size() >= scanLimit) {
                Toast.makeText(this, getString(R.string.list_too_long),
                        Toast.LENGTH_SHORT).show();
            }
            // 可以放
            else {
                items.add(result);
                // 刷新列表
                goodsList.getAdapter().notifyDataSetChanged();
                refreshCount();
                // 刷新确定按钮
                refreshConfirmButton();
            }
        }
    }

    /**
     * Returns the activity's own list, not a copy, so the adapter always reads the current
     * entries.
     */
    @NonNull
    public static List getItems(@NonNull GroupBindActivity activity) {
        return activity.items;
    }

    public final void refreshCount() {
        // Shows e.g. 3/50, counting against productCodeLimitNum as read when the activity was
        // created, or against setCodeLimitNum for the sets of a container above level 2.
        tvIndex.setText(String.format("%s/%s", items.size(), group != null && group.setLevel > 2
                ? PrefsStore.getInstance().getInt("setCodeLimitNum", 0) : this.itemLimit));
        // With no entries the hint replaces the list, so an empty RecyclerView is never shown.
        if (items.isEmpty()) {
            tvHint.setVisibility(View.VISIBLE);
            goodsList.setVisibility(View.GONE);
        } else {
            tvHint.setVisibility(View.GONE);
            goodsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * As a sticky subscriber it also receives the latest location event posted before it
     * registered, so location can be set even if that event came before this screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocation(@NonNull ValueText locationEvent) {
        location = locationEvent.text;
    }

    // 集合的卡片适配器
    public class GroupAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Anything that is not a ProductResult is cast to GroupResult. The delete listener is set
         * again on every bind, since a reused holder must remove the entry it now shows, and the
         * row number is the position plus one.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            Object object = getItems(GroupBindActivity.this).get(position);
            // 赋值
            if (object instanceof ProductResult) {
                viewHolder.item = (ProductResult) object;
                viewHolder.indexView.setText(String.valueOf(position + 1));
                viewHolder.idView.setText(((ProductResult) object).qrCode);
                viewHolder.nameView.setText(((ProductResult) object).name);
                // 删除按钮(商品)
                viewHolder.itemView.findViewById(R.id.iv_delete).setOnClickListener(
                        v -> viewHolder.onRemoveProduct(v));
            } else {
                viewHolder.item = (GroupResult) object;
                viewHolder.indexView.setText(String.valueOf(position + 1));
                viewHolder.idView.setText(((GroupResult) object).qrCode);
                viewHolder.nameView.setText(((GroupResult) object).name);
                // 删除按钮(集合)
                viewHolder.itemView.findViewById(R.id.iv_delete).setOnClickListener(
                        v -> viewHolder.onRemoveGroup(v));
            }
        }

        /**
         * One row layout serves both goods and sets, so there is a single view type.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = ApkDownloader.inflate(parent, R.layout.item_product, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Holds the row's views and the entry bound to the row, which the delete handlers remove from
     * items.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView indexView;
        public TextView nameView;
        public TextView idView;
        /**
         * Set on each bind and read by the remove methods to know which entry to delete.
         */
        public Object item;

        /**
         * Removes the first entry equal to the bound product, then redraws the list, count and
         * button colour, since the count and hint depend on the list size.
         */
        public void onRemoveProduct(View v) {
            ProductResult product = (ProductResult) item;
            items.remove(product);
            goodsList.getAdapter().notifyDataSetChanged();
            refreshCount();
            // 刷新确定按钮
            refreshConfirmButton();
        }

        /**
         * Same steps for a set entry; removing the last entry brings back the hint and the
         * disabled colour.
         */
        public void onRemoveGroup(View v) {
            GroupResult childGroup = (GroupResult) item;
            items.remove(childGroup);
            goodsList.getAdapter().notifyDataSetChanged();
            refreshCount();
            // 刷新确定按钮
            refreshConfirmButton();
        }

        /**
         * The index, name and id views show the position, name and qrCode of the entry bound in
         * onBindViewHolder.
         */
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            this.indexView = itemView.findViewById(R.id.tv_index);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.idView = itemView.findViewById(R.id.tv_id);
        }
    }
}
