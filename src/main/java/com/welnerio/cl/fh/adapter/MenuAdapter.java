/*
 * Serves a list of fragments supplied by the caller to a view pager, one page per entry, in list
 * order.
 */
package com.welnerio.cl.fh.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 标签页的 Fragment 适配器
 */
public class MenuAdapter extends FragmentPagerAdapter {
    /**
     * Kept by reference, so changes the caller makes to the list show up in getCount and getItem.
     */
    private final List<Fragment> fragments;

    public MenuAdapter(FragmentManager fm, List<Fragment> fragments) {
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
