/*
 * Pager listener that reacts only to page selection by selecting the action-bar tab at the same
 * position, which relies on tab n matching page n as in MainPagerAdapter.
 */
package com.elnolia.uploader.layout;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    
    final Main activity;

    PageChangeListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    // keep the selected tab in step with the shown page
    @Override
    public void onPageSelected(int position) {
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(position));
    }
}
