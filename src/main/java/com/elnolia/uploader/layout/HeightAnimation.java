/*
 * Animation that grows a view's height from zero to a target or shrinks it from the target to
 * zero, rewriting the layout height on each frame and requesting a new layout.
 */
package com.elnolia.uploader.layout;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class HeightAnimation extends Animation {
    
    final Main activity;
    final boolean expanding;
    final int targetHeight;
    final View target;

    HeightAnimation(Main activity, boolean expanding, int targetHeight, View target) {
        super();
        
        this.activity = activity;
        this.expanding = expanding;
        this.targetHeight = targetHeight;
        this.target = target;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        if (expanding) {
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        target.getLayoutParams().height = newHeight;
        target.requestLayout();
        
        // On the last frame of a collapse the view is also set to GONE, so it takes no space; e.g.
        // a 200px target at time 1 gives height 0.
        if (interpolatedTime == 1 && !expanding) {
            target.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
    
}
