/*
 * Runs a scan-then-choose flow for binding a growth line to a farm operation. On creation it asks
 * for a fresh location and opens the scanner with request code 111. The scanned code is kept and
 * sent to queryProductLineInfo. When a ProductLineInfo event arrives, the menu is filled from
 * MenuStore and shown in the list. A row tap selects one item, and confirm sends bindLineForFarm
 * with the location, that item's id and the scanned code. The CountedFlag reply tagged 10001 then
 * opens OkActivity or shows the failure label.
 */
package com.dormenix.operator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ApiClient;
import app.core.LocationHelper;
import app.core.MenuStore;
import app.event.CountedFlag;
import app.event.EmptyHolder;
import app.event.SingleText;
import app.event.ValueText;
import app.download.ApkDownloader;
import app.common.core.callback.DetailCallback;
import app.shared.lib.callback.ResultCallback;

import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.BatchInfoRequest;
import com.dormenix.operator.api.bean.FarmRequest;
import com.dormenix.operator.api.bean.MenuItem;
import com.dormenix.operator.api.bean.ProductLineInfo;
import com.dormenix.operator.base.TitleBarActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FarmActivity extends TitleBarActivity {
    public RecyclerView menuList;

    //菜单列表数据源
    public List<MenuItem> menuItems = new ArrayList<>();
    /**
     * -1 means no row is chosen, and confirm refuses to send while it holds. Row taps set it to a
     * position in menuItems, and the adapter compares it with each position to pick the row icon.
     */
    public int selectedIndex = -1;
    /**
     * Starts empty and is overwritten by every ValueText event, so bindLineForFarm sends an empty
     * location if none arrived before confirm.
     */
    public String location = "";

    public String scanResult; //扫描结果，作为操作的qrCode
    public ProductLineInfo productLine; //二维码信息

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty scanner result closes the screen, because nothing else can run
        // without a scanned code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 111) {
                String result = data.getStringExtra("result");
                // TextUtils.isEmpty is true for both null and "", so a missing extra is treated as
                // a failed scan.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "扫描失败，请重试", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Kept so it can be attached to the batch reply and sent later as the bindLineForFarm
                // code.
                scanResult = result;
                ApiClient.getInstance().service.queryProductLineInfo(new BatchInfoRequest(result)).enqueue(new DetailCallback<>());
            }
        } else {
            finish();
        }
    }

    /**
     * Sticky delivery also hands over the last ValueText posted before this screen subscribed, so
     * a location found earlier is still picked up.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLocation(ValueText valueText) {
        location = valueText.text;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(SingleText singleText) {
        this.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(EmptyHolder holder) {
        this.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(ProductLineInfo bean) {
        // The reply carries no scanned code of its own, so the kept scanResult is copied into
        // qrCode.
        productLine = bean;
        productLine.qrCode = scanResult;
        // The list starts empty, so the first reply fills it; addAll appends to whatever the list
        // already holds.
        menuItems.addAll(MenuStore.instance.getMenuItems());
        menuList.getAdapter().notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(CountedFlag flag) {
        switch (flag.requestId) {
            // 10001 is the tag given to ResultCallback for bindLineForFarm in the confirm click.
            case 10001:
                if (flag.ok) {
                    // selectedIndex still points at the row that was confirmed, because confirm
                    // read the same index when it sent the request.
                    MenuItem item = menuItems.get(selectedIndex);
                    // technique_tips is used as a format string with the item name substituted, so
                    // choosing "Watering" puts "Watering" into both the title and the tip text.
                    OkActivity.showWithDefaults(this, item.name, String.format(getString(R.string.technique_tips), item.name), getString(R.string.thanks), "", R.drawable.ic_done, getString(R.string.confirm));
                    finish();
                } else {
                    // On failure the screen stays open with the same selection, so the user can
                    // press confirm again.
                    Toast.makeText(this, flag.label, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm);
        menuList = findViewById(R.id.rv_list);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before any data exists, so the list shows no rows until the
        // ProductLineInfo event fills menuItems.
        menuList.setAdapter(new MenuAdapter());

        findViewById(R.id.btn_confirm).setOnClickListener(view -> {
            if (selectedIndex == -1) {
                Toast.makeText(this, "请选择要进行的操作", Toast.LENGTH_SHORT).show();
                return;
            }
            // Safe to index here because selectedIndex only ever comes from indexOf on a bound row
            // of this list.
            MenuItem item = menuItems.get(selectedIndex);
            ApiClient.getInstance().service.bindLineForFarm(new FarmRequest(location, item.id, scanResult)).enqueue(new ResultCallback(10001));
        });

        LocationHelper.getInstance().requestLocationIfFresh();
        // The request code 111 must match the check in onActivityResult, or the scanned code is
        // never read.
        ScanActivity.startScan(this, 111, -1, "扫描生长线二维码");
    }

    /**
     * Holds the MenuItem bound last, so a click looks up that item's current position instead of a
     * position captured when the holder was created.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        public ImageView statusIcon;
        public TextView nameText;
        public MenuItem item;

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            statusIcon = itemView.findViewById(R.id.iv_status);
            nameText = itemView.findViewById(R.id.tv_name);

            itemView.setOnClickListener(view -> {
                // For example, tapping the third row sets selectedIndex to 2, and the full refresh
                // redraws that row with ic_done and every other row with ic_not_check.
                int index = menuItems.indexOf(item);
                // Tapping the row that is already selected does nothing; there is no way to clear
                // a selection.
                if (selectedIndex != index) {
                    selectedIndex = index;
                    menuList.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder vh = (MenuViewHolder) holder;
            // The item is stored on the holder because holders are reused for other positions as
            // the list scrolls.
            MenuItem item = vh.item = menuItems.get(position);
            if (selectedIndex == position) {
                vh.statusIcon.setImageResource(R.drawable.ic_done);
            } else {
                vh.statusIcon.setImageResource(R.drawable.ic_not_check);
            }
            vh.nameText.setText(item.name);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row comes from item_technique and is not attached to the parent, as
            // RecyclerView adds it itself.
            View view = ApkDownloader.inflate(parent, R.layout.item_technique, parent, false);
            return new MenuViewHolder(view);
        }
    }
}
