/*
 * Pager adapter that builds each tab's fragment from a holder giving a Fragment class, a title and
 * optional arguments. getItem creates the fragment by reflection and stores a soft reference to it
 * in the holder. getFragmentAtPosition and getFragment read that reference back and return null
 * before the page is created or after the reference is cleared.
 */
package com.ximalaya.ting.android.framework.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class TabCommonAdapter extends FragmentStatePagerAdapter{

	private List<FragmentHolder> fragList = new ArrayList<TabCommonAdapter.FragmentHolder>();

	public TabCommonAdapter(FragmentManager fm , List<FragmentHolder> fragList) {
		super(fm);
		// Keeps the caller's list itself rather than a copy, so the page count follows that list.
		this.fragList = fragList;
	}

	@Override
	public Fragment getItem(int position) {
	    final FragmentHolder fh = fragList.get(position);
        if (fh.fragment != null) {
            try {
                // Needs a public no-argument constructor; on failure or a null class an empty
                // Fragment is returned and realFragment is left unchanged.
                Fragment fragment = fh.fragment.newInstance();
                if (fh.args != null) {
                    fragment.setArguments(fh.args);
                }
                fh.realFragment = new SoftReference<Fragment>(fragment);
                return fragment;
            } catch (Exception e) {
            }
        }

        return new Fragment();
	}

	@Override
	public int getCount() {
		return fragList.size();
	}

    @Override
    public CharSequence getPageTitle(int position) {
        final FragmentHolder fh = fragList.get(position);
        return fh.title != null ? fh.title : "";
    }

	public static class FragmentHolder {
        public Class<? extends Fragment> fragment;
		public String title;
        public Bundle args;
        public SoftReference<Fragment> realFragment;

		public FragmentHolder( Class<? extends Fragment> fragment,String title){
			this.fragment = fragment;
			this.title = title;
		}

        public FragmentHolder( Class<? extends Fragment> fragment,String title,Bundle extra){
            this.fragment = fragment;
            this.title = title;
            this.args = extra;
        }
	}

    public Fragment getFragmentAtPosition(int position) {
        FragmentHolder fragmentHolder = fragList.get(position);
        return fragmentHolder != null && fragmentHolder.realFragment != null ? fragmentHolder.realFragment.get() : null;
    }

    public Fragment getFragment(Class<? extends Fragment> fragmentClass) {

        for (FragmentHolder fh : fragList) {
            // Stops at the first holder with a matching class name and a reference, returning null
            // if that reference has already been cleared.
            if (fh.fragment.getName().equals(fragmentClass.getName()) && fh.realFragment != null) {
                return fh.realFragment.get();
            }
        }
        return null;
    }


}
