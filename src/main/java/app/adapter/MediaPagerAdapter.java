package app.adapter;

import a.l.a.g_2;
import a.l.a.j_2;

import androidx.fragment.app.Fragment;

import app.fragment.BaseFragment;

import java.util.ArrayList;

public class MediaPagerAdapter extends j_2 {


    public ArrayList<BaseFragment> fragments;



    public MediaPagerAdapter(g_2 fm,
                             ArrayList<BaseFragment> fragments
    ) {
        super(fm);

        this.fragments = fragments;
    }


    @Override
    public int a() {
        // With no fragment list, the pager has no pages and returns no fragment.
        return fragments == null ? 0: fragments.size();
    }

    @Override
    public Fragment c(int i) {
        return fragments == null ? null : fragments.get(i);
    }
}
