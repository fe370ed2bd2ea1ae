/*
 * A state-list drawable that wraps one drawable for every state. On each state change it recolors
 * that drawable with the tint's color for the new state, using the given PorterDuff mode.
 */
package com.garrorel.android.internal;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

final class TintedStateDrawable extends StateListDrawable {
    private final ColorStateList tint;
    private final PorterDuff.Mode tintMode;

    public TintedStateDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        // An empty state set matches every state, so the single drawable is always shown.
        addState(new int[]{}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        if (tint != null) {
            // Uses color 0 when the tint has no entry for the state set.
            super.setColorFilter(tint.getColorForState(stateSet, 0), tintMode);
        }

        return super.onStateChange(stateSet);
    }
}
