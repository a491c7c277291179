package app.adapter;

import a.l.a.g_2;
import a.l.a.j_2;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.status.fragment.TrendsFragment;

import java.util.List;

/**
 * Serves a fixed list of TrendsFragment pages. b() also stores the fragment passed to it as
 * currentPage.
 */
public class TrendPagerAdapter extends j_2 {

    public List<TrendsFragment> pages;
    public TrendsFragment currentPage;

    public TrendPagerAdapter(g_2 fm, List<TrendsFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int a() {
        return pages.size();
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        super.b(container, position, object);
        currentPage = ((TrendsFragment) object);
    }

    @Override
    public Fragment c(int position) {
        return pages.get(position);
    }

    /**
     * Tab titles come from each page's category.
     */
    @Override
    public CharSequence a(int position) {
        return pages.get(position).getCategory();
    }

    /**
     * Null until b() has run once.
     */
    public TrendsFragment getCurrentPage() {
        return currentPage;
    }
}
