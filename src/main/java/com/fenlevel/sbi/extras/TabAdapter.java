/*
 * Backs a tab pager: addFrag appends a fragment and its title and badge pair to two parallel
 * lists, and FragmentPagerAdapter then reads getItem, getCount and getPageTitle by position, while
 * getBadgeText gives the badge for that same position.
 */
package com.fenlevel.sbi.extras;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<TitleItem> mFragmentTitleList = new ArrayList<>();

    public TabAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Appending to both lists in one call keeps their indexes aligned, so position i names the
     * same tab in each; a position past the end makes getItem, getPageTitle and getBadgeText throw
     * IndexOutOfBoundsException.
     */
    public void addFrag(Fragment fragment, String title, String badge) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(new TitleItem(title, badge));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position).getTitle();
    }

    public CharSequence getBadgeText(int position) {
        return mFragmentTitleList.get(position).getBadge();
    }

    class TitleItem {

        private String _title;

        private String _badge;

        TitleItem(String title, String badge) {
            _title = title;
            _badge = badge;
        }

        public String getTitle() {
            return _title;
        }

        public String getBadge() {
            return _badge;
        }
    }

}
