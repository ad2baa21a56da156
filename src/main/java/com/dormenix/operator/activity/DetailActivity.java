/*
 * Shows the trace record of a product chosen by scanning its QR code. onCreate opens the scanner
 * with request 108, and a non-empty result is wrapped in Goods and sent as getProductTraceInfo.
 * The DetailResult event then fills the header, parameter rows, image pager with its dot
 * indicator, and the tech, track and farm timelines. A cancelled or empty scan closes the screen,
 * as do EmptyHolder and SingleText events. The images list is shared by onMsg and
 * ImagePagerAdapter, so it must be refilled before the adapter is notified.
 */
package com.dormenix.operator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.ApkDownloader;
import common.util.DensityUtils;
import app.core.ApiClient;
import app.event.EmptyHolder;
import app.event.SingleText;
import app.main.base.ui.IndicatorPageChangeListener;

import com.bumptech.glide.Glide;
import com.dormenix.operator.R;
import com.dormenix.operator.api.bean.DetailResult;
import com.dormenix.operator.api.bean.FarmOp;
import com.dormenix.operator.api.bean.Goods;
import com.dormenix.operator.api.bean.Image;
import com.dormenix.operator.base.TitleBarActivity;
import com.dormenix.operator.components.TimelineView;
import com.dormenix.operator.components.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailActivity extends TitleBarActivity {
    public VideoView videoView;
    public TextView titleText;
    public TextView qrCodeText;
    public TextView batchText;
    public ViewPager imagePager;
    public TextView introText;
    public LinearLayout propLayout;
    public LinearLayout indicatorLayout;
    public LinearLayout techLayout;
    public LinearLayout videoLayout;
    public LinearLayout farmLayout;
    public LinearLayout farmMoreLayout;
    public LinearLayout paramsLayout;
    public TimelineView farmTimeline;

    public TimelineView techTimeline;
    public TimelineView trackTimeline;
    public LinearLayout trackMoreLayout;
    public LinearLayout techMoreLayout;
    public LinearLayout trackLayout;
    /**
     * Pager source, rebuilt on each DetailResult with main images first and detail images after
     * them.
     */
    public List<Image> images;


    public DetailActivity() {
        images = new ArrayList<>();
        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        videoView = findViewById(R.id.videoView);
        imagePager = findViewById(R.id.vp_images);
        titleText = findViewById(R.id.tv_detail_title);
        qrCodeText = findViewById(R.id.tv_qr_code);
        batchText = findViewById(R.id.tv_batch);
        introText = findViewById(R.id.tv_introduction);
        propLayout = findViewById(R.id.ll_prop);
        techTimeline = findViewById(R.id.tlv_tech);
        trackTimeline = findViewById(R.id.tlv_track);
        trackMoreLayout = findViewById(R.id.ll_track_more);
        techMoreLayout = findViewById(R.id.ll_tech_more);
        paramsLayout = findViewById(R.id.ll_params);
        videoLayout = findViewById(R.id.ll_video);
        farmLayout = findViewById(R.id.ll_farm);
        farmTimeline = findViewById(R.id.tlv_farm);
        farmMoreLayout = findViewById(R.id.ll_farm_more);
        trackLayout = findViewById(R.id.ll_track);
        techLayout = findViewById(R.id.ll_tech);
        indicatorLayout = findViewById(R.id.ll_indicator);

        // Each "more" row expands its timeline and hides itself; nothing in this class shows it
        // again.
        farmMoreLayout.setOnClickListener(l -> {
            farmMoreLayout.setVisibility(View.GONE);
            farmTimeline.expand();
        });
        trackMoreLayout.setOnClickListener(l -> {
            trackMoreLayout.setVisibility(View.GONE);
            trackTimeline.expand();
        });
        techMoreLayout.setOnClickListener(l -> {
            techMoreLayout.setVisibility(View.GONE);
            techTimeline.expand();
        });

        // Starts the video view at index 1; a 109 result can change it later.
        videoView.setCurrent(1);
        imagePager.setAdapter(new ImagePagerAdapter());
        ScanActivity.startScan(this, 108, -1, "扫描商品二维码");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The video view is released after the activity has been torn down.
        videoView.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result that is not RESULT_OK, or that carries no data, closes the screen, whatever
        // its request code.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 108) {
                String result = data.getStringExtra("result");
                if (!TextUtils.isEmpty(result)) {
                    // The scanned text is wrapped in Goods to form the request body.
                    Goods goods = new Goods(result);
                    ApkDownloader.enqueue(ApiClient.getInstance().service.getProductTraceInfo(goods));
                } else {
                    // An OK scan with empty text also closes the screen.
                    finish();
                }
            }

            if (requestCode == 109) {
                // A value of -1 is the default when the extra is missing, and it leaves the
                // current video unchanged.
                int current = data.getIntExtra("result", -1);
                if (current != -1) {
                    videoView.setCurrent(current);
                }
            }
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(EmptyHolder empty) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(DetailResult result) {
        // The video and introduction sections are hidden for every result.
        videoLayout.setVisibility(View.GONE);
        titleText.setText(result.productName);
        qrCodeText.setText(result.qrCode);
        batchText.setText(String.format(getString(R.string.detail_batch), result.produceBatchCode));

        introText.setVisibility(View.GONE);
        // Old property rows are removed first so that a second result does not append to the
        // first.
        propLayout.removeAllViews();
        if (result.paramList == null || result.paramList.isEmpty()) {
            paramsLayout.setVisibility(View.GONE);
        } else {
            paramsLayout.setVisibility(View.VISIBLE);
            LayoutInflater li = LayoutInflater.from(this);
            for (DetailResult.DetailProp param : result.paramList) {
                View root = li.inflate(R.layout.item_detail_prop, propLayout, false);
                TextView nameText = root.findViewById(R.id.tv_prop_name);
                TextView valueText = root.findViewById(R.id.tv_prop_value);
                nameText.setText(param.name);
                valueText.setText(param.desc);
                propLayout.addView(root);
            }
        }

        // Cleared and rebuilt so the pager never mixes images from two results.
        images.clear();

        if (result.mainImgUrlList != null) {
            for (String imgUrl : result.mainImgUrlList) {
                Image image = new Image();
                // Every main image gets orderIndex 0 and detail image i gets 1 + i. For example,
                // two main and three detail images give 0, 0, 1, 2, 3.
                image.orderIndex = 0;
                image.imgUrl = imgUrl;
                images.add(image);
            }
        }

        if (result.detailImgList != null) {
            for (int i = 0; i < result.detailImgList.size(); i++) {
                DetailResult.Image img = result.detailImgList.get(i);
                Image image = new Image();
                image.orderIndex = 1 + i;
                image.imgUrl = img.imgUrl;
                images.add(image);
            }
        }
        // Notified only after the list is complete, so the pager reads the final count.
        if (imagePager.getAdapter() != null) {
            imagePager.getAdapter().notifyDataSetChanged();
        }


        // Adds one 8dp dot with 5dp side margins per image, and marks the first dot active.
        indicatorLayout.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            ImageView imageView = new ImageView(this);
            // The view is added before its layout params are read, because addView without params
            // gives it LinearLayout defaults. That makes the cast below valid; reading the params
            // before adding would return null.
            indicatorLayout.addView(imageView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            lp.height = (int) DensityUtils.dpToPx(this, 8);
            lp.width = (int) DensityUtils.dpToPx(this, 8);
            lp.leftMargin = (int) DensityUtils.dpToPx(this, 5);
            lp.rightMargin = (int) DensityUtils.dpToPx(this, 5);
            imageView.setLayoutParams(lp);
            // After removeAllViews, child i is the ImageView that was just added.
            View indicator = indicatorLayout.getChildAt(i);
            if (i == 0) {
                indicator.setBackgroundResource(R.drawable.shape_indicator_active);
            } else {
                indicator.setBackgroundResource(R.drawable.shape_indicator_inactive);
            }
        }

        // Earlier listeners are cleared so that repeated results do not stack several indicator
        // listeners on the pager.
        imagePager.clearOnPageChangeListeners();
        imagePager.addOnPageChangeListener(new IndicatorPageChangeListener(this));

        bindTechs(result);


        // Each trace entry becomes a timeline item with type as title, toOrgName as subtitle and
        // the date as content. The "more" row is hidden when there are three items or fewer.
        if (result.traceList != null && !result.traceList.isEmpty()) {
            trackLayout.setVisibility(View.VISIBLE);
            List<TimelineView.TimelineItem> items = new ArrayList<>();
            if (result.traceList != null) {
                for (DetailResult.Track track : result.traceList) {
                    TimelineView.TimelineItem ti = new TimelineView.TimelineItem();
                    ti.title = track.type;
                    ti.subtitle = track.toOrgName;
                    ti.content = track.operateDate;
                    items.add(ti);
                }
            }
            trackTimeline.setItems(items);
            if (items.size() <= 3) {
                trackMoreLayout.setVisibility(View.GONE);
            }
        } else {
            trackLayout.setVisibility(View.GONE);
        }

        bindFarmOps(result);
    }

    /**
     * Builds one ImageView page per image from item_image, loaded and center-cropped with Glide.
     * The view itself is the page key, which is why isViewFromObject compares by identity and
     * destroyItem removes it directly.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater li = LayoutInflater.from(container.getContext());
            View root = li.inflate(R.layout.item_image, container, false);
            ImageView imageView = (ImageView) root;
            container.addView(root);

            Glide.with(container.getContext()).load(images.get(position).imgUrl).centerCrop().into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Fills the tech section by the same rule as the track section. The section is hidden when
     * artList is null or empty. Otherwise each item shows the name, the date, and the address plus
     * operator, and the "more" row is hidden at three items or fewer.
     */
    public void bindTechs(DetailResult result) {
        if (result.artList != null && !result.artList.isEmpty()) {
            techLayout.setVisibility(View.VISIBLE);
            List<TimelineView.TimelineItem> items = new ArrayList<>();
            if (result.artList != null) {
                for (DetailResult.Tech tech : result.artList) {
                    TimelineView.TimelineItem ti = new TimelineView.TimelineItem();
                    ti.title = tech.traceArtName;
                    ti.subtitle = tech.operateDate;
                    ti.content = tech.createAddress + " 操作员：" + tech.operator;
                    items.add(ti);
                }
            }
            techTimeline.setItems(items);
            if (items.size() <= 3) {
                techMoreLayout.setVisibility(View.GONE);
            }
        } else {
            techLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(SingleText st) {
        finish();
    }

    /**
     * Applies the same rule to farm operations: the name is the title, the date the subtitle, and
     * the address plus operator the content.
     */
    public void bindFarmOps(DetailResult result) {
        if (result.farmList != null && !result.farmList.isEmpty()) {
            farmLayout.setVisibility(View.VISIBLE);
            List<TimelineView.TimelineItem> items = new ArrayList<>();
            if (result.farmList != null) {
                for (FarmOp op : result.farmList) {
                    TimelineView.TimelineItem ti = new TimelineView.TimelineItem();
                    ti.title = op.traceFarmName;
                    ti.subtitle = op.operateDate;
                    ti.content = op.createAddress + " 操作员：" + op.operator;
                    items.add(ti);
                }
            }
            farmTimeline.setItems(items);
            if (items.size() <= 3) {
                farmMoreLayout.setVisibility(View.GONE);
            }
        } else {
            farmLayout.setVisibility(View.GONE);
        }
    }

}
