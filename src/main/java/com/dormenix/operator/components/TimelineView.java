/*
 * Draws a vertical timeline. Each item gets a title, an optional subtitle and a content line that
 * is split in two when it is too wide. A marker circle sits on an axis to the left, and a line
 * joins the first and last markers. Only the first three items are measured and drawn until
 * expand() is called. onMeasure and onDraw each redo the layout with the same spacing constants
 * (50dp text indent, 5dp title gap, 15dp item gap, 15dp right margin), so a change to one needs
 * matching changes in the other. setItems and expand both request a new layout and a redraw.
 */
package com.dormenix.operator.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import common.util.DensityUtils;

import com.dormenix.operator.R;

import java.util.ArrayList;
import java.util.List;

public class TimelineView extends View {
    /**
     * Plain data holder; title and content are measured and drawn without null checks, while
     * subtitle may be null or empty and is then skipped.
     */
    public static class TimelineItem {
        public String title;
        public String subtitle;
        public String content;
    }

    public List<TimelineItem> items = new ArrayList<>();
    public Paint titlePaint;
    public Paint detailPaint;
    public Paint linePaint;
    /**
     * Scratch buffer for the two halves of a content string that doesn't fit on one line. It is
     * shared across items and draws, so if no split point is found it still holds the previous
     * halves.
     */
    public String[] wrappedLines = new String[]{"", ""};

    /**
     * While false, at most the first three items are laid out and drawn.
     */
    public boolean showAll = false;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        titlePaint = new Paint();
        titlePaint.setColor(getContext().getResources().getColor(R.color.black));
        titlePaint.setStrokeWidth(5);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                17, getContext().getResources().getDisplayMetrics()));
        titlePaint.setAntiAlias(true);

        detailPaint = new Paint();
        detailPaint.setColor(getContext().getResources().getColor(R.color.timeline_info));
        detailPaint.setStrokeWidth(5);
        detailPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                14, getContext().getResources().getDisplayMetrics()));
        detailPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.timeline_line));
        linePaint.setStrokeWidth(4);
        linePaint.setAntiAlias(true);
    }

    public void expand() {
        showAll = true;

        // A layout pass is needed, not just a redraw, because the measured height grows with the
        // extra items.
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is taken from the spec whatever its mode; height is summed below from the items.
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = 0;

        final float titleDetailGap = DensityUtils.dpToPx(getContext(), 5);
        final float itemInterval = DensityUtils.dpToPx(getContext(), 15);

        // 获取标题和详情的文本高度
        final Paint.FontMetrics tFontMetrics = titlePaint.getFontMetrics();
        final Paint.FontMetrics dFontMetrics = detailPaint.getFontMetrics();

        final float textX = DensityUtils.dpToPx(getContext(), 50);

        // 尺寸适配比较麻烦，这里开始仔细计算一下各项的位置
        int count;
        if (showAll) {
            count = items.size();
        } else {
            count = Math.min(items.size(), 3);
        }
        for (int i = 0; i < count; i++) {
            TimelineItem item = items.get(i);

            // 标题高度
            height += tFontMetrics.bottom - tFontMetrics.top;
            height += titleDetailGap;

            // 判断详情信息是否可以一行放下
            float maxWidth = width - textX - DensityUtils.dpToPx(getContext(), 15);
            float textWidth = detailPaint.measureText(item.content);
            // The comparison is strict, so content exactly as wide as the space counts as two
            // lines; content never takes more than two.
            if (maxWidth - textWidth > 0) {
                height += dFontMetrics.bottom - dFontMetrics.top;
            } else {
                height += (dFontMetrics.bottom - dFontMetrics.top) * 2 ;
            }

            // 副标题高度
            if (!TextUtils.isEmpty(item.subtitle)) {
                height += dFontMetrics.bottom - dFontMetrics.top;
            }

            // No gap is added after the last counted item.
            if (i != count - 1) {
                height += itemInterval;
            }
        }

        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * 设置时间轴显示的数据
     * @param timelineItems 展示的数据
     */
    public void setItems(List<TimelineItem> timelineItems) {
        // The caller's list is copied, so later changes to it aren't shown until setItems is
        // called again; null just clears the view.
        items.clear();
        if (timelineItems != null) {
            items.addAll(timelineItems);
        }

        requestLayout();
        invalidate();
    }

    /**
     * 进行ui绘制
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Returning here also keeps points[0] below from being read on an empty array.
        if (items.isEmpty()) {
            return;
        }

        // 圆心的Y坐标
        float points[];
        if (showAll) {
            points = new float[items.size()];
        } else {
            points = new float[Math.min(items.size(), 3)];
        }

        // 文字起始的X坐标
        float textX = DensityUtils.dpToPx(getContext(), 50);
        final float titleDetailGap = DensityUtils.dpToPx(getContext(), 5);
        final float itemInterval = DensityUtils.dpToPx(getContext(), 15);

        // 获取标题和详情的文本高度
        final Paint.FontMetrics tFontMetrics = titlePaint.getFontMetrics();
        final Paint.FontMetrics dFontMetrics = detailPaint.getFontMetrics();

        float height = 0;
        // Markers are centred on the middle of the title line.
        float circleCenter = (tFontMetrics.bottom - tFontMetrics.top) / 2;

        // The axis sits at 25dp, halfway into the text indent.
        float axisX = textX/2;
        // 尺寸适配比较麻烦，这里要仔细计算一下各项的位置

        int count;
        if (showAll) {
            count = items.size();
        } else {
            count = Math.min(items.size(), 3);
        }

        for (int i = 0; i < count;i++){
            TimelineItem item = items.get(i);
            //-tFontMetrics.top为偏移，因为有的字比较高
            canvas.drawText(item.title, textX, height - tFontMetrics.top, titlePaint);
            points[i] = height + circleCenter;
            //绘制副标题，detailTop为详情文字的起始位置
            float detailTop;
            if (!TextUtils.isEmpty(item.subtitle)) {
                // With a subtitle, the detail block starts one title line plus the gap below this
                // item's top, and the subtitle fills its first detail line.
                detailTop = tFontMetrics.bottom - tFontMetrics.top + titleDetailGap + height;
                canvas.drawText(item.subtitle, textX, detailTop - dFontMetrics.top, detailPaint);
            } else {
                // Without a subtitle, detailTop is only the gap below the item's top, and the
                // content is still placed one detail line below detailTop.
                detailTop = height + titleDetailGap;
            }

            float textWidth = detailPaint.measureText(item.content);
            float maxWidth = getWidth() - textX - DensityUtils.dpToPx(getContext(), 15);
            //maxWidth-textWidth>0代表一行放的下
            if (maxWidth - textWidth > 0) {
                // height now marks the top of the content line; the drawText baseline below is
                // shifted by the font's top.
                height = dFontMetrics.bottom - dFontMetrics.top + detailTop;
                canvas.drawText(item.content, textX, height - dFontMetrics.top, detailPaint);
            } else {
                //一行放不下，就找到合适的文字转折点，然后把文本一行一行的画出来。
                for (int j = item.content.length() - 1; j > 0; j--) {
                    textWidth = detailPaint.measureText(item.content.substring(0, j));

                    if (textWidth < maxWidth) {
                        wrappedLines[0] = item.content.substring(0, j);
                        wrappedLines[1] = item.content.substring(j);
                        break;
                    }
                }

                // 绘制多行文本
                float firstLineTop = dFontMetrics.bottom - dFontMetrics.top + detailTop;
                canvas.drawText(wrappedLines[0], textX, firstLineTop - dFontMetrics.top, detailPaint);
                height = firstLineTop + (dFontMetrics.bottom - dFontMetrics.top);
                canvas.drawText(wrappedLines[1], textX, height - dFontMetrics.top, detailPaint);
            }

            // height moves on by one detail line plus the 15dp interval unless this is the last
            // item of the whole list.
            if (i != items.size() - 1) {
                height += dFontMetrics.bottom - dFontMetrics.top + itemInterval;
            }
        }


        // Reset because the marker loop below leaves the paint white after each draw.
        linePaint.setColor(getResources().getColor(R.color.timeline_line));

        // 绘制 点与点之间的线条
        canvas.drawLine(axisX, points[0], axisX, points[points.length - 1], linePaint);

        // 绘制点
        for (int i = 0; i < points.length; i++) {
            float y = points[i];//获取点的垂直高度
            // The first item gets a 7dp accent ring with a 5dp white centre; every other item gets
            // a 4dp grey ring with a 2dp white centre.
            if (i == 0) {
                // 第一条记录强调显示
                linePaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
                canvas.drawCircle(axisX, y, DensityUtils.dpToPx(getContext(), 7), linePaint);
                linePaint.setColor(Color.WHITE);
                canvas.drawCircle(axisX, y, DensityUtils.dpToPx(getContext(), 5), linePaint);
            } else {
                linePaint.setColor(getResources().getColor(R.color.timeline_line));
                canvas.drawCircle(axisX, y, DensityUtils.dpToPx(getContext(), 4), linePaint);
                linePaint.setColor(Color.WHITE);
                canvas.drawCircle(axisX, y, DensityUtils.dpToPx(getContext(), 2), linePaint);
            }
        }
    }
}
