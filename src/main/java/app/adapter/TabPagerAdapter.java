package app.adapter;

import a.l.a.g_2;
import a.l.a.j_2;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.status.fragment.DownloadStatusFragment;

import java.util.List;

/**
 * Holds the caller's list by reference, so later changes the caller makes to it show up in every
 * lookup. An index outside the list throws IndexOutOfBoundsException.
 */
public class TabPagerAdapter extends j_2 {
    public List<DownloadStatusFragment> pages;

    public TabPagerAdapter(g_2 fm, List<DownloadStatusFragment> pages) {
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
        DownloadStatusFragment page = (DownloadStatusFragment) object;
    }

    @Override
    public Fragment c(int position) {
        return pages.get(position);
    }

    @Override
    public CharSequence a(int position) {
        return pages.get(position).getTitle();
    }
}
