/*
 * Supplies ViewPager pages from a list the caller sets. getItem returns the fragment at a position
 * and getCount returns the list size, so an empty list shows no pages.
 */
package pl.melvodex.android.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a ready list of fragments (one PagerFragment per vote photo). Pages that
 * leave the screen are detached, not destroyed, so each fragment instance keeps its fields.
 */
public class PreviewVoteAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public PreviewVoteAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The list is kept, not copied. Set it before the adapter is given to the ViewPager.
     */
    public void setData(List<Fragment> fragmentList) {
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
        // position yet; after that the attached instance is reused.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        // Because the list is kept, changing its size after the ViewPager has read the count needs
        // notifyDataSetChanged, or ViewPager throws IllegalStateException.
        return fragmentList.size();
    }
}
