/*
 * Feeds a list of download-status fragments to a view pager. The page count, each page and its tab
 * title all come from the list at the same index, so the list's order is the tab order and the
 * list must not be null. Each title comes from the fragment's getTitle.
 */
package app.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.status.fragment.DownloadStatusFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public List<DownloadStatusFragment> pages;

    public TabPagerAdapter(FragmentManager fm, List<DownloadStatusFragment> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Calls the superclass first so the pager's own primary-page handling still runs. The
        // object must be a DownloadStatusFragment or the cast throws.
        super.setPrimaryItem(container, position, object);
        DownloadStatusFragment page = (DownloadStatusFragment) object;
    }

    @Override
    public Fragment getItem(int position) {
        // Hands back the same fragment instance held in the list each time rather than creating a
        // new one.
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }
}
