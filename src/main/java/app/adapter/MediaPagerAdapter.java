/*
 * Supplies a fixed list of fragments as pager pages, taking the page count and each page straight
 * from that list.
 */
package app.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.fragment.app.Fragment;

import app.fragment.BaseFragment;

import java.util.ArrayList;

public class MediaPagerAdapter extends FragmentPagerAdapter {


    public ArrayList<BaseFragment> fragments;



    public MediaPagerAdapter(FragmentManager fm,
                             ArrayList<BaseFragment> fragments
    ) {
        super(fm);

        this.fragments = fragments;
    }


    @Override
    public int getCount() {
        // A null list yields zero pages, so getItem is then not asked for a page.
        return fragments == null ? 0: fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments == null ? null : fragments.get(i);
    }
}
