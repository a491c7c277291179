/*
 * Hosts the trending-video screen: one TrendsFragment per localized tag in a ViewPager driven by a
 * SlidingTabLayout, with history, favorite and back-to-top buttons. onPageChanged restyles the tab
 * titles and logs first and second visits per tag. Playback is released on tab change and on
 * pause, then restarted on the visible page in onResume and shortly after a tab tap. Until the
 * agreement flag is set, an overlay is shown and the history and favorite buttons stay hidden;
 * agreeing rebuilds the views through setupViews. EventBus scroll-state events toggle the
 * back-to-top button.
 */
package com.pririrel.statussaver.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.TrendPagerAdapter;
import app.ads.AnalyticsLogger;
import app.ads.VideoTagConfig;
import app.model.ScrollStateEvent;
import app.status.fragment.TrendsFragment;
import app.util.Navigator;
import app.util.ThrottledClickListener;

import cn.jzvd.JZVideoPlayer;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.pririrel.statussaver.MApp;
import com.pririrel.statussaver.R;
import com.pririrel.statussaver.base.BaseActivity;

import flags.FlagStore;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrendVideoActivity extends BaseActivity {
    public TrendPagerAdapter pagerAdapter;
    public SlidingTabLayout tabLayout;
    public ImageView historyButton;
    public ImageView favoriteButton;
    public ImageView backToTopButton;
    public String[] tabTitles;
    /**
     * Built in setupViews in the same order as tabTitles, so fragments.get(i) is the page for
     * tabTitles[i].
     */
    public List<TrendsFragment> fragments;
    public View agreementView;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBackToTopButton(ScrollStateEvent holder) {
        if (holder.getState() == 888) {
            if (backToTopButton.getVisibility() == View.VISIBLE) return;
            backToTopButton.setVisibility(View.VISIBLE);
        } else if (holder.getState() == 999) {
            if (backToTopButton.getVisibility() == View.GONE) return;
            backToTopButton.setVisibility(View.GONE);
        }
    }

    public final String[] getTabTitles() {
        return VideoTagConfig.getLocalizedTags();
    }

    /**
     * Can run twice, from onCreate and after the agreement is accepted. Each run builds a new
     * fragment list and adapter, and the agreement flag read at the end decides whether history
     * and favorite are shown.
     */
    public final void setupViews() {
        tabLayout = findViewById(R.id.tabLayout);
        historyButton = findViewById(R.id.iv_trend_history);
        favoriteButton = findViewById(R.id.iv_trend_fav);
        ViewPager viewPager = findViewById(R.id.vp_trend_video);
        backToTopButton = findViewById(R.id.iv_hot_video_to_top);

        fragments = new ArrayList<>();
        tabTitles = getTabTitles();
        for (int i = 0; i < tabTitles.length; i++) {
            fragments.add(TrendsFragment.newInstance(tabTitles[i]));
        }
        pagerAdapter = new TrendPagerAdapter(getSupportFragmentManager(), fragments);
        // Keeps up to two pages on each side of the current one alive instead of recreating them.
        viewPager.setOffscreenPageLimit(2);
        // Cleared before the adapter and tab layout are attached, so a second setupViews call does
        // not stack another onPageSelected listener, while whatever setViewPager attaches
        // afterwards stays.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int i) {
            }

            @Override
            public void onTabSelect(int i) {
                onPageChanged(i);
                // Playback from the old page is released first, then autoPlayVisible on the
                // now-current page is posted to run 250 ms later rather than at once.
                JZVideoPlayer.releaseAllVideos();
                if (pagerAdapter != null) {
                    TrendsFragment item = pagerAdapter.getCurrentPage();
                    if (item != null) {
                        tabLayout.postDelayed(item::autoPlayVisible, 250);
                    }
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        backToTopButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("热门状态页", "点击", "回到顶部");
                pagerAdapter.getCurrentPage().scrollToTop();
            }
        });
        if (FlagStore.isDone("agree_agreement")) {
            favoriteButton.setVisibility(View.VISIBLE);
            historyButton.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setVisibility(View.GONE);
            historyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the clicked view's id, and ids not listed are ignored.
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_trend_fav:
                AnalyticsLogger.getInstance(TrendVideoActivity.this).logStringEvent("热门状态页", "点击", "收藏");
                Navigator.toFavorites(this);
                // The old currentScreenId is kept in previousScreenId before being overwritten, with 6
                // here and 7 for history.
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 6;
                break;
            case R.id.iv_trend_history:
                AnalyticsLogger.getInstance(TrendVideoActivity.this).logStringEvent("热门状态页", "点击", "历史");
                Navigator.toHistory(this);
                MApp.previousScreenId = MApp.currentScreenId;
                MApp.currentScreenId = 7;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend_video);

        AnalyticsLogger.getInstance(TrendVideoActivity.this)
                .logStringEvent("页面访问", "页面名称", "热门视频状态页");

        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setupViews();

        if (!FlagStore.isDone("agree_agreement")) {
            showAgreement();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases players and unregisters, so no further scroll events reach the destroyed
        // activity.
        JZVideoPlayer.releaseAllVideos();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // All videos stop when the screen is left, and onResume restarts the visible page.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the adapter and its current page are null-checked before playback resumes on the
        // visible page.
        if (pagerAdapter != null) {
            TrendsFragment item = pagerAdapter.getCurrentPage();
            if (item != null) {
                item.autoPlayVisible();
            }
        }
    }

    /**
     * Shows the overlay; on agree it stores the flag before calling setupViews, so the rebuilt
     * screen shows the history and favorite buttons.
     */
    public final void showAgreement() {
        agreementView = findViewById(R.id.agreement_view);
        TextView mBtnAgree = findViewById(R.id.btn_agree);
        agreementView.setVisibility(View.VISIBLE);
        mBtnAgree.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                FlagStore.markDone("agree_agreement");
                agreementView.setVisibility(View.GONE);
                setupViews();
            }
        });
    }

    public final void onPageChanged(int position) {
        // Walks every tab: the selected title becomes 16 bold, and all others become 12 normal.
        int tabCount = tabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            if (i == position) {
                tabLayout.getTitleView(i).setTextSize(16f);
                tabLayout.getTitleView(i).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                if (tabTitles != null && tabTitles[position] != null) {
                    // Per tag, the first selection logs the _1 event and sets a flag named by the
                    // title, and the second logs _2 and sets the title plus two. For example, a
                    // tag picked three times logs _1, then _2, then neither, while the tab_ event
                    // below is logged on every selection.
                    if (!FlagStore.isDone(tabTitles[position])) {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent(tabTitles[position] + "标签_1", "点击" + tabTitles[position], "热门状态页");
                        FlagStore.markDone(tabTitles[position]);
                    } else if (!FlagStore.isDone(tabTitles[position] + "two")) {
                        AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent(tabTitles[position] + "标签_2", "点击" + tabTitles[position], "热门状态页");
                        FlagStore.markDone(tabTitles[position] + "two");
                    }
                }
                AnalyticsLogger.getInstance(MApp.getAppContext()).logStringEvent("热门状态页", "点击", "tab_" + tabTitles[position]);
            } else {
                tabLayout.getTitleView(i).setTextSize(12f);
                tabLayout.getTitleView(i).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }

}
