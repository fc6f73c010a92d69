/*
 * Gesture listener that, on a double tap, sets the activity's longPressPending flag and returns
 * true, which marks the event as consumed.
 */
package com.elnolia.uploader.layout;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    
    final Main activity;

    protected DoubleTapListener(Main activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        activity.longPressPending = true;
        return true;
    }

}
