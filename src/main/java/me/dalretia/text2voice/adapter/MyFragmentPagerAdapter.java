/*
 * Serves a fixed list of fragments as ViewPager pages with tab titles, pairing lists.get(i) with
 * titleLists[i] for page i.
 */
package me.dalretia.text2voice.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> lists;

	private String[] titleLists;

	public MyFragmentPagerAdapter(FragmentManager fm,
                                  ArrayList<Fragment> lists, String[] titleLists) {
		super(fm);
		this.lists = lists;
		this.titleLists = titleLists;
	}

	@Override
	public Fragment getItem(int position) {
		return lists.get(position);
	}

	@Override
	public int getCount() {
		// The page count comes from the titles, so lists needs at least as many fragments as there
		// are titles or getItem will fail.
		return titleLists.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titleLists[position];
	}
}
