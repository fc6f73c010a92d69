package com.elnolia.uploader.layout;

import android.support.v4.view.dg;

/**
 * Only the page-selected callback acts; the scroll and scroll-state callbacks do nothing.
 */
class PageChangeListener implements dg {
    
    final Main activity;

    PageChangeListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void b(int arg0) {
    }

    @Override
    public void a(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    // keep the selected tab in step with the shown page
    @Override
    public void a(int position) {
        activity.g().b(activity.g().c(position));
    }
};
