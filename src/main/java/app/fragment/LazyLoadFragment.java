/*
 * Defers a page's data load and reports its visibility for fragments driven by setUserVisibleHint,
 * as in a ViewPager. loadData runs on the second tryLoadData call, from whichever of
 * onActivityCreated and the first visible hint comes later, so the view exists and the page is on
 * screen; later hints and resumes go to onShown, onHidden or onFirstHidden.
 */
package app.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

public abstract class LazyLoadFragment extends BaseFragment {
    public boolean isDataLoaded;
    public boolean skipFirstResume = true;
    public boolean firstVisible = true;
    public boolean skipFirstHidden = true;

    /**
     * Fragment数据初始化加载.
     * 在Viewpager下，当前Fragment对用户可见时会执行该方法
     */
    public abstract void loadData();

    /**
     * 对用户可见时的操作
     */
    public void onShown() {}

    /**
     * 首次不可见
     */
    public void onFirstHidden() {}

    /**
     * 不可见
     */
    public void onHidden() {}

    // 首次调用只记录标记，再次调用时才加载数据
    public synchronized void tryLoadData() {
        if (isDataLoaded) {
            loadData();
        } else {
            isDataLoaded = true;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tryLoadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onHidden();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is skipped so a new page gets no onShown right after creation; only
        // later resumes of the visible page call it.
        if (skipFirstResume) {
            skipFirstResume = false;
            return;
        }
        if (getUserVisibleHint()) {
            onShown();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
                tryLoadData();
            } else {
                onShown();
            }
        } else {
            if (skipFirstHidden) {
                skipFirstHidden = false;
                onFirstHidden();
            } else {
                onHidden();
            }
        }
    }
}
