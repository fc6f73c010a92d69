package com.elnolia.uploader.layout;

import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;

/**
 * Shows the target when its animation starts and gives it the final visibility when it ends; a
 * check box that is hidden is also unchecked.
 */
class VisibilityAnimationListener implements Animation.AnimationListener {
    final Main activity;
    final View target;
    final int visibility;

    VisibilityAnimationListener(Main activity, View target, int visibility) {
        this.activity = activity;
        this.target = target;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (visibility == View.VISIBLE) {
            target.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        target.setVisibility(visibility);
        if (visibility != View.VISIBLE && target instanceof CheckBox) {
            ((CheckBox) target).setChecked(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
