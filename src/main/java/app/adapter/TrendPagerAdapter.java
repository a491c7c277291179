/*
 * Backs a fragment pager with a caller-supplied list of TrendsFragment pages. Page count, page
 * lookup and tab titles all read that list by index, and the pager's primary-item callback records
 * the visible fragment so callers can ask which page is showing.
 */
package app.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.status.fragment.TrendsFragment;

import java.util.List;

/**
 * Serves a fixed list of TrendsFragment pages. setPrimaryItem() also stores the fragment passed to
 * it as currentPage.
 */
public class TrendPagerAdapter extends FragmentPagerAdapter {

    /**
     * Stored by reference in the constructor. The pager reads its size and entries on each call,
     * so any change to this list needs the pager's change notification.
     */
    public List<TrendsFragment> pages;
    public TrendsFragment currentPage;

    public TrendPagerAdapter(FragmentManager fm, List<TrendsFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast holds while getItem returns only entries of pages, since the pager passes back
        // objects that getItem produced.
        currentPage = ((TrendsFragment) object);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getCategory();
    }

    /**
     * Null until setPrimaryItem() has run once.
     */
    public TrendsFragment getCurrentPage() {
        return currentPage;
    }
}
