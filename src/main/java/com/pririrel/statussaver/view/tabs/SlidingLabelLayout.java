/*
 * Horizontally scrolling strip of text tabs built from a TabAdapter. bindAdapter stores the
 * adapter and the selected index, then populateTabStrip rebuilds one TextView per page title
 * inside an inner LinearLayout, styles them and, after the next layout pass, scrolls to the
 * adapter's position. Clicking a tab stores its position in both the adapter and selectedTab,
 * rebuilds the whole strip so the selected colour moves, and notifies the listener. Sizes and
 * colours start from dp/sp defaults, are overridden by XML attributes, and can be changed later
 * through setters that restyle the existing tabs.
 */
package com.pririrel.statussaver.view.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtils;

import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;

import java.util.Locale;

public class SlidingLabelLayout extends HorizontalScrollView {


    public SlidingLabelLayout(Context context) {
        this(context, null);
    }

    public SlidingLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        tabStrip.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(tabStrip);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Field initializers have already run, so these lines convert the defaults (52 dp, 8 dp,
        // 10 sp) to pixels. The attributes read below replace them when present.
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
        tabPaddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPaddingLeftRight, dm);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, dm);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Indexes 0 and 1 follow the order of ATTRS: textSize, then textColor.
        textSize = a.getDimensionPixelSize(0, textSize);
        textColor = a.getColor(1, textColor);
        a.recycle();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingLabelLayout);
        indicatorColor = typedArray.getColor(R.styleable.SlidingLabelLayout_pstsIndicatorColor, indicatorColor);
        tabPaddingLeftRight = typedArray.getDimensionPixelSize(R.styleable.SlidingLabelLayout_pstsTabPaddingLeftRight, tabPaddingLeftRight);
        shouldExpand = typedArray.getBoolean(R.styleable.SlidingLabelLayout_pstsShouldExpand, shouldExpand);
        scrollOffset = typedArray.getDimensionPixelSize(R.styleable.SlidingLabelLayout_pstsScrollOffset, scrollOffset);
        allCaps = typedArray.getBoolean(R.styleable.SlidingLabelLayout_pstsTextAllCaps, allCaps);
        typedArray.recycle();
        tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

        // locale has no initializer, so it is null here and takes the configuration's locale. It
        // is used only for manual uppercasing.
        if (locale == null) {
            locale = getResources().getConfiguration().locale;
        }
    }

    /**
     * Called on every tab click, including clicks on tabs that were not already selected.
     */
    public interface OnTabReselectedListener {
        public void onTabReselected(int position);
    }

    /**
     * writeToParcel writes currentPosition after the super state, and the Parcel constructor must
     * read them in that same order.
     */
    public static class SavedState extends BaseSavedState {
        public int currentPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPosition);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * position is the selected index that the strip scrolls to after each rebuild.
     */
    public static abstract class TabAdapter {
        public int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public abstract int getCount();

        public abstract String getPageTitle(int position);
    }

    public void setTabAdapter(SlidingLabelLayout.TabAdapter adapter) {
        bindAdapter(adapter, 0);
    }

    public void bindAdapter(SlidingLabelLayout.TabAdapter adapter, int initial) {
        this.adapter = adapter;
        // Both selection fields are set before the strip is built, so the first build colours
        // initial and scrolls to it.
        selectedTab = initial;
        adapter.setPosition(initial);
        populateTabStrip();
    }

    /**
     * Resets every tab to textColor, including the selected one.
     */
    public void resetTabTextColors() {
        for (int i = 0; i < tabCount; i++) {
            View v = tabStrip.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextColor(textColor);
            }
        }
    }

    /**
     * Takes effect only at the next updateTabStyles(), which runs on a repopulate or a style
     * setter.
     */
    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    public void populateTabStrip() {
        tabStrip.removeAllViews();
        // Needs an adapter already bound. Each call drops all tab views and recreates them.
        tabCount = adapter.getCount();

        for (int i = 0; i < tabCount; i++) {
            addTextTab(i, adapter.getPageTitle(i));
        }

        updateTabStyles();

        // Deferred because tab positions are only known after layout. The listener removes itself,
        // so it fires once per populate.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Read from the adapter here, so a currentPosition restored from saved state is
                // replaced on the next populate.
                currentPosition = adapter.getPosition();
                scrollToChild(currentPosition, 0);
            }
        });

    }

    /**
     * currentPosition is the position last scrolled to and is kept across saved state. selectedTab
     * is the index painted in selectedTextColor.
     */
    public int currentPosition = 0;
    public int selectedTab = 0;

    public final void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            return;
        }

        // With a tab left of 400 px and a scrollOffset of 104 px (52 dp at density 2), scrollX is
        // 296, which leaves earlier tabs partly visible. Position 0 with offset 0 scrolls exactly
        // to that tab's left edge.
        int newScrollX = tabStrip.getChildAt(position).getLeft() + offset;

        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }

        // The scrollTo call is skipped when the target equals the last one applied.
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    public final void addTextTab(final int position, String title) {
        TextView textView = new TextView(getContext());
        textView.setText(title);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        textView.setBackgroundResource(R.drawable.tab_background);
        textView.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
        addTab(position, textView);
    }

    public final void addTab(final int position, View tabView) {
        tabView.setFocusable(true);
        // The lambda captures this tab's position. Each rebuild creates new views and listeners,
        // so indexes match the current adapter.
        tabView.setOnClickListener(view -> {
            adapter.setPosition(position);
            selectedTab = position;
            populateTabStrip();
            if (reselectListener != null) {
                reselectListener.onTabReselected(position);
            }
        });

        // Both layout-param objects are shared by every tab, and the 8 dp start margin is set on
        // them again for each tab. With shouldExpand, a zero width and weight 1 split the strip's
        // width evenly.
        tabLayoutParams.setMarginStart(CommonUtils.dpToPx(MApp.getAppContext(), 8f));
        expandedTabLayoutParams.setMarginStart(CommonUtils.dpToPx(MApp.getAppContext(), 8f));
        tabStrip.addView(tabView, position, shouldExpand ? expandedTabLayoutParams : tabLayoutParams);
    }

    public final void updateTabStyles() {

        for (int i = 0; i < tabCount; i++) {

            View v = tabStrip.getChildAt(i);

            if (v instanceof TextView) {

                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // A null typeface with NORMAL style gives the default typeface.
                tab.setTypeface(typeface, textStyle);
                tab.setTextColor(textColor);

                // setAllCaps() is only available from API 14, so the upper case is made manually if we are on a
                // pre-ICS-build
                if (allCaps) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        tab.setAllCaps(true);
                    } else {
                        tab.setText(tab.getText().toString().toUpperCase(locale));
                    }
                }

                // Applied after the base colour, so only selectedTab ends up in selectedTextColor.
                if (i == selectedTab) {
                    tab.setTextColor(selectedTextColor);
                }

            }
        }

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.currentPosition;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPosition = currentPosition;
        return savedState;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        this.indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public int getIndicatorColor() {
        return this.indicatorColor;
    }



    /**
     * Takes pixels, unlike the dp default, and applies at the next scrollToChild call.
     */
    public void setScrollOffset(int scrollOffsetPx) {
        this.scrollOffset = scrollOffsetPx;
        invalidate();
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // The strip is rebuilt because layout params are chosen only when tabs are added.
        populateTabStrip();
    }

    public boolean getShouldExpand() {
        return shouldExpand;
    }

    /**
     * Padding is applied in addTextTab, so the new value reaches tabs when they are recreated.
     */
    public void setTabPaddingLeftRight(int paddingPx) {
        this.tabPaddingLeftRight = paddingPx;
        updateTabStyles();
    }

    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }



    public void setOnTabReselectedListener(SlidingLabelLayout.OnTabReselectedListener listener) {
        this.reselectListener = listener;
    }

    /**
     * Pixels. updateTabStyles passes the value as COMPLEX_UNIT_PX.
     */
    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        updateTabStyles();
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        updateTabStyles();
    }

    public void setTextColorResource(int resId) {
        this.textColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setSelectedTextColor(int textColor) {
        this.selectedTextColor = textColor;
        updateTabStyles();
    }

    public void setSelectedTextColorResource(int resId) {
        this.selectedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }




    public static final int[] ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    public int indicatorColor = 0xFF000000;
    public boolean shouldExpand = false;
    public boolean allCaps = true;
    /**
     * scrollOffset and tabPaddingLeftRight are in dp, and textSize below is in sp, until the
     * constructor converts them to pixels.
     */
    public int scrollOffset = 52;
    public int tabPaddingLeftRight = 8;
    public LinearLayout tabStrip;
    public int tabCount;
    public int textSize = 10;
    public int textColor = 0xFFAAACB1;
    public int selectedTextColor = 0xFF252525;
    public Typeface typeface = null;
    public int textStyle = Typeface.NORMAL;
    public int lastScrollX = 0;
    public LinearLayout.LayoutParams expandedTabLayoutParams;
    public LinearLayout.LayoutParams tabLayoutParams;
    public OnTabReselectedListener reselectListener;
    public Locale locale;
    public TabAdapter adapter;

}
