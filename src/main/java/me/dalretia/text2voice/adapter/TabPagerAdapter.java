/*
 * A FragmentPagerAdapter over fixed lists in which position i maps to fragments.get(i) and
 * titles[i].
 */
package me.dalretia.text2voice.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import me.dalretia.text2voice.base.BaseFragment;

/**
 * Pages of fragments under tab titles: fragment i shows under titles[i].
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragment> fragments;
    /**
     * Must have at least as many entries as fragments, or getPageTitle throws for the extra
     * positions.
     */
    private final String[] titles;

    public TabPagerAdapter(FragmentManager fm, List<BaseFragment> fragments, String[] titles) {
        // Only the visible page's fragment reaches RESUMED. The others stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, and FragmentPagerAdapter calls this only when the
        // FragmentManager has no fragment for the position yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
