/*
 * Completion callback for a removal: it leaves delete mode, removes each given view from the
 * container and reloads the activity's fragments only when something changed.
 */
package com.elnolia.uploader.layout;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class ViewRemover implements CompletionCallback {

    final Main activity;
    final List views;
    final ViewGroup container;

    ViewRemover(Main activity, List views, ViewGroup container) {
        this.activity = activity;
        this.views = views;
        this.container = container;
    }

    public void onComplete(boolean changed) {

        activity.setDeleteMode(View.INVISIBLE, true);
        // The views are removed even when nothing changed; only the fragment reload depends on the
        // flag.
        for (Object v : views) {
            container.removeView((View) v);
        }
        if (changed) {
            activity.updateFragments(false);
        }
    }

}
