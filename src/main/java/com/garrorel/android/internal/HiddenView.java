/*
 * A view that is invisible from construction and never paints, yet still takes part in layout at
 * its suggested minimum size. onMeasure resolves each dimension against the parent's measure spec
 * through resolveMeasureSpec.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

@SuppressLint("ViewConstructor")
final class HiddenView extends View {
    public HiddenView(Context context) {
        super(context);
        if (getVisibility() == VISIBLE) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * super.draw is not called, so not even the background is painted.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // Draws nothing
    }

    /**
     * AT_MOST caps the size, EXACTLY takes the spec size and UNSPECIFIED keeps the size. For
     * example, size 0 with AT_MOST 100 gives 0, and with EXACTLY 100 gives 100.
     */
    private static int resolveMeasureSpec(int size, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveMeasureSpec(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveMeasureSpec(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

}
