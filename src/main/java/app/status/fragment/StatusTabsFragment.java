/*
 * Shows two DownloadStatusFragment pages in a ViewPager tied to a sliding tab bar, logging a
 * page-visit event each time a tab is selected. onViewCreated logs the first tab's visit, then
 * setupTabs builds the pages with the values 888 and 999 and links adapter, pager and tabs.
 * setupViews later reloads every page through pagerAdapter.pages and does nothing before setupTabs
 * has created the adapter.
 */
package app.status.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.ads.AnalyticsLogger;
import app.fragment.LazyLoadFragment;

import com.flyco.tablayout.SlidingTabLayout;
import com.pririrel.statussaver.R;

import java.util.ArrayList;
import java.util.List;

public class StatusTabsFragment extends LazyLoadFragment {

    public SlidingTabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;

    public static StatusTabsFragment newInstance() {
        return new StatusTabsFragment();
    }

    @Override
    public void loadData() {

    }

    public final void setupTabs(View view) {
        tabLayout = view.findViewById(R.id.layout_tab);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        List<DownloadStatusFragment> tabFragments = new ArrayList<>();
        // Page order matters: onPageSelected logs position 0 under one page name and every other
        // position under the other.
        tabFragments.add(DownloadStatusFragment.newInstance(888));
        tabFragments.add(DownloadStatusFragment.newInstance(999));

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabFragments);
        viewPager.setAdapter(pagerAdapter);
        // The tab bar reads its tabs from the pager, so the adapter must be set on the pager
        // before this call.
        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // log
                    AnalyticsLogger.getInstance(getContext())
                        .logStringEvent("页面访问", "页面名称", "我的状态页_图片");
                } else {
                    // log
                    AnalyticsLogger.getInstance(getContext())
                        .logStringEvent("页面访问", "页面名称", "我的状态页_视频");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onShown() {
        super.onShown();
    }

    @Override
    public void setupViews(int type) {
        // Reloads both tabs, each with its own mediaType.
        if (pagerAdapter == null) return;
        // Each reload goes straight to the page fragment, whether or not it is currently shown.
        for (DownloadStatusFragment page : pagerAdapter.pages) {
            page.loadData();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_status_tabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // log
        AnalyticsLogger.getInstance(getContext())
            .logStringEvent("页面访问", "页面名称", "我的状态页_图片");

        setupTabs(view);
    }
}
