/*
 * A ViewPager adapter that serves fragments from a list it is given: the page count is the list
 * size and page n is the nth fragment.
 */
package com.miteren.beautifuldrawer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * One page per CategoryFragment in the given list. A state adapter creates each page from the
 * list, so a new adapter built after the categories change shows the new fragments.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

	List<Fragment> fragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// The list is held, not copied; a position outside it throws IndexOutOfBoundsException
		// from List.get.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
