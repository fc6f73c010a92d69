package com.elnolia.uploader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Dims the screen around the current step's target view and frames it; with showHand, a pointer
 * marks its centre. The target lives in another window, so both are placed by screen position.
 */
class TutorialOverlay extends View {
    final TutorialActivity activity;
    private final Paint dim = new Paint();
    private final Paint frame = new Paint();

    TutorialOverlay(Context context, TutorialActivity activity) {
        super(context);
        this.activity = activity;
        dim.setColor(Color.argb(160, 0, 0, 0));
        frame.setColor(Color.YELLOW);
        frame.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        View target = (View) TutorialActivity.targetViews.get(activity.currentStep);
        if (target == null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
            return;
        }
        int[] own = new int[2];
        int[] other = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(other);
        float left = other[0] - own[0];
        float top = other[1] - own[1];
        float right = left + target.getWidth();
        float bottom = top + target.getHeight();
        canvas.drawRect(0, 0, getWidth(), top, dim);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, top, left, bottom, dim);
        canvas.drawRect(right, top, getWidth(), bottom, dim);
        frame.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, frame);
        if (activity.showHand) {
            frame.setStyle(Paint.Style.FILL);
            canvas.drawCircle((left + right) / 2, (top + bottom) / 2, 12, frame);
        }
    }
}
