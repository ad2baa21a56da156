/*
 * Draws a translucent mask over the whole view, leaving a centred square window clear and
 * outlined, for a code scanner. The square's side comes from a dimension resource. Its position is
 * computed on the first draw from the view size at that moment and is then reused, so later size
 * changes don't move it. Measuring takes the full size the parent offers.
 */
package com.dormenix.operator.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import common.util.DensityUtils;

import com.dormenix.operator.R;

/**
 * 扫码框外的蒙板及扫描框
 */

public class ScannerMask extends View {
    /**
     * 蒙板颜色
     */
    public int maskColor;
    /**
     * 扫描框颜色
     */
    public int strokeColor;
    /**
     * 画笔
     */
    public Paint paint = new Paint();
    /**
     * 扫描框四个顶点位置
     */
    public RectF frameRect;

    public ScannerMask(Context context) {
        this(context, null);
    }

    public ScannerMask(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScannerMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        //蒙板颜色
        maskColor = getResources().getColor(R.color.zxing_custom_viewfinder_mask);
        //扫描框颜色
        strokeColor = getResources().getColor(R.color.colorAccent);

        // A 1dp stroke, used only for the outline of the window; the mask rectangles are filled.
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Computed lazily because width and height are only known after layout. Example: a
        // 1080x1920 view with a 600px square gives left 240, right 840, top 660, bottom 1260.
        if (frameRect == null) {
            frameRect = new RectF();
            //view的中心x和中心y值
            double centerX = getWidth() / 2.0;
            double centerY = getHeight() / 2.0;
            //rect_size矩形方框的尺寸，抽取到dimen中
            double rectSize = getResources().getDimension(R.dimen.zxing_rect_size);
            frameRect.top = (float) (centerY - rectSize / 2.0);
            frameRect.bottom = (float) (centerY + rectSize / 2.0);
            frameRect.left = (float) (centerX - rectSize / 2.0);
            frameRect.right = (float) (centerX + rectSize / 2.0);
        }


        //画顶部蒙板
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // The top band spans the full width from y=0 down to the frame top; the side bands and
        // bottom band below fill the rest around the window.
        canvas.drawRect(0, 0, getWidth(), frameRect.top, paint);

        //左右两个竖着的矩形画面
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1,
                paint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, getWidth(),
                frameRect.bottom + 1, paint);

        //画底部蒙板
        canvas.drawRect(0, frameRect.bottom + 1, getWidth(), getHeight(), paint);

        //扫描框边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        // The outline is drawn after the mask so it lies on top, centred on the frame edges.
        canvas.drawRect(frameRect, paint);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super result is overwritten below, so wrap_content behaves like match_parent here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //相当于width = MATCH_PARENT; height = MATCH_PARENT
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

}
