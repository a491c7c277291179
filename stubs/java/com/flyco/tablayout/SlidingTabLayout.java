// Stand-in for FlycoTabLayout's com.flyco.tablayout.SlidingTabLayout (library not served).
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.android.material.tabs.TabLayout;

/**
 * Material TabLayout with one TextView per tab, so a tab's title can be restyled. Titles come from
 * the pager adapter's page titles. The listener hears tab clicks only, after the page is switched:
 * a click on another tab is onTabSelect, on the current one onTabReselect.
 */
public class SlidingTabLayout extends TabLayout {

    private OnTabSelectListener listener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public TextView getTitleView(int position) {
        return (TextView) getTabAt(position).getCustomView();
    }

    @Override
    public Tab newTab() {
        // The tab puts its text into the custom view's android.R.id.text1.
        TextView title = new TextView(getContext());
        title.setId(android.R.id.text1);
        title.setGravity(Gravity.CENTER);
        if (getTabTextColors() != null) {
            title.setTextColor(getTabTextColors());
        }
        Tab tab = super.newTab().setCustomView(title);
        tab.view.setOnClickListener(v -> {
            boolean reselect = tab.isSelected();
            tab.select();
            if (listener != null) {
                if (reselect) {
                    listener.onTabReselect(tab.getPosition());
                } else {
                    listener.onTabSelect(tab.getPosition());
                }
            }
        });
        return tab;
    }
}
