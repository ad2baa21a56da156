/*
 * Inflates a fixed layout holding a left icon, a title and a right icon, then applies the tb_* XML
 * attributes: both icon resources, the title text and a visibility for each of the three parts.
 * Every visibility defaults to GONE, so a part stays hidden unless its attribute is set. After
 * construction the setters change the same child views directly, and each part can take its own
 * click listener.
 */
package com.dormenix.operator.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormenix.operator.R;

public class TitleBar extends FrameLayout {
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView titleView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        super(context, attrs, defStyleAttr, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the parent attaches the layout as a child, so the findViewById
        // calls below must come after it.
        inflater.inflate(R.layout.layout_titlebar, this);

        this.leftIcon = findViewById(R.id.iv_left);
        this.rightIcon = findViewById(R.id.iv_right);
        this.titleView = findViewById(R.id.tv_title);

        // attrs is null when built from code with the one-argument constructor; every value read
        // below then falls back to its default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);

        // 0 means the icon attribute was not set.
        int leftRes = typedArray.getResourceId(R.styleable.TitleBar_tb_leftIcon, 0);
        int rightRes = typedArray.getResourceId(R.styleable.TitleBar_tb_rightIcon, 0);
        String title = typedArray.getString(R.styleable.TitleBar_tb_title);
        // The int is passed straight to setVisibility, so the attribute values need to match
        // View.VISIBLE, INVISIBLE or GONE.
        int leftVisibility = typedArray.getInt(R.styleable.TitleBar_tb_leftVisibility, GONE);
        int rightVisibility = typedArray.getInt(R.styleable.TitleBar_tb_rightVisibility, GONE);
        int titleVisibility = typedArray.getInt(R.styleable.TitleBar_tb_titleVisibility, GONE);

        setLeftRes(leftRes);
        setRightRes(rightRes);
        // A missing tb_title gives null, which TextView shows as empty text.
        setTitle(title);
        setLeftVisibility(leftVisibility);
        setRightVisibility(rightVisibility);
        setTitleVisibility(titleVisibility);

        // The TypedArray must not be read after recycle, so it runs only after every value has
        // been read and applied.
        typedArray.recycle();
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * 设置TitleBar的背景色
     * @param bgRes 背景色resource资源
     */
    public void setBgColor(@ColorRes int bgRes) {
        // The colour goes on the inner container from the inflated layout, not on this
        // FrameLayout.
        findViewById(R.id.ll_tb_container).setBackgroundColor(getContext().getResources().getColor(bgRes));
    }

    public void setLeftOnClickListener(@Nullable OnClickListener listener) {
        leftIcon.setOnClickListener(listener);
    }

    /**
     * 设置左边图标
     * @param drawable drawable资源
     */
    public void setLeftRes(@DrawableRes int drawable) {
        leftIcon.setImageResource(drawable);
    }

    /**
     * 设置左边图标是否显示
     * @param visibility VISIBLE、INVISIBLE或GONE
     */
    public void setLeftVisibility(int visibility) {
        leftIcon.setVisibility(visibility);
    }

    public void setRightOnClickListener(@Nullable OnClickListener listener) {
        rightIcon.setOnClickListener(listener);
    }

    public void setRightRes(@DrawableRes int drawable) {
        rightIcon.setImageResource(drawable);
    }

    public void setRightVisibility(int visibility) {
        rightIcon.setVisibility(visibility);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * The int is a string resource ID, not a number to display.
     */
    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    /**
     * 设置标题点击监听
     */
    public void setTitleOnClickListener(@Nullable OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /**
     * 设置标题是否显示
     * @param visibility VISIBLE、INVISIBLE或GONE
     */
    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }
}
