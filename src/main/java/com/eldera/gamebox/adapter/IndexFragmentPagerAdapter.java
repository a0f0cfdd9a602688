/*
 * Gives a FragmentPagerAdapter the fragments of a list fixed at construction: a page position
 * indexes straight into that list, and the page count is the list's size.
 */
package com.eldera.gamebox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Pages through a fixed list of fragments (GameFragment's tabs). */
public class IndexFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * The caller's own list is kept, not copied. A position outside it makes get throw
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<Fragment> fragments;

	public IndexFragmentPagerAdapter(FragmentManager fm,
			ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
