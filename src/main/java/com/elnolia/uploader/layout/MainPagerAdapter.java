/*
 * Pager adapter with two fixed pages: page 0 shows the activity's services fragment and page 1 its
 * credentials fragment.
 */
package com.elnolia.uploader.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class MainPagerAdapter extends FragmentPagerAdapter {

    final Main activity;
    
    MainPagerAdapter(Main activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    // Fragment shown on the given page
    @Override
    public Fragment getItem(int i) {
        if (i == 0) {
            return activity.servicesFragment;
        } else if (i == 1) {
            return activity.credentialsFragment;
        } else {
            // The pager only asks for positions below getCount, which is 2, so it never reaches
            // this branch.
            return null;
        }
    }

    // Number of pages
    @Override
    public int getCount() {

        return 2;
    }

}
