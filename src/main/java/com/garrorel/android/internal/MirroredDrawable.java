/*
 * Wraps another Drawable and draws it flipped horizontally within its own bounds, passing bounds,
 * level, alpha, filters, visibility and size queries on to the wrapped drawable. Left and right
 * padding are swapped to match the flip. The wrapped drawable's callbacks are sent back through
 * this wrapper, so invalidation and scheduling reach whoever owns the wrapper.
 * MirroredDrawableState holds the wrapped drawable so that getConstantState, newDrawable and
 * mutate can produce copies, each with its own wrapped instance.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class MirroredDrawable extends Drawable implements Drawable.Callback {
    /**
     * Keeps the wrapped drawable with the configuration mask and a cached flag saying whether that
     * drawable can itself be copied.
     */
    static final class MirroredDrawableState extends ConstantState {
        Drawable drawable;
        int changingConfigs;
        private boolean constantStateAvailable;
        private boolean stateResolved;

        /**
         * A null src leaves drawable unset and both flags false, for the public constructor to
         * fill in. A non-null src copies src's wrapped drawable through its constant state, so
         * src.drawable must have one.
         */
        MirroredDrawableState(MirroredDrawableState src, MirroredDrawable owner, Resources resources) {
            if (src != null) {
                ConstantState srcState = src.drawable.getConstantState();
                if (resources != null) {
                    this.drawable = srcState.newDrawable(resources);
                } else {
                    this.drawable = srcState.newDrawable();
                }
                // Points the copy's callback at its new owner, so the copy's invalidations reach
                // the new wrapper.
                this.drawable.setCallback(owner);
                // The copy was built from a constant state, so availability is known without
                // asking.
                this.constantStateAvailable = true;
                this.stateResolved = true;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new MirroredDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new MirroredDrawable(this, res);
        }

        @Override
        public int getChangingConfigurations() {
            return this.changingConfigs;
        }

        /**
         * Computed on the first call and cached after that.
         */
        boolean isConstantStateAvailable() {
            if (!this.stateResolved) {
                this.constantStateAvailable = this.drawable.getConstantState() != null;
                this.stateResolved = true;
            }
            return this.constantStateAvailable;
        }
    }

    private MirroredDrawableState state;
    private boolean mutated;

    /**
     * The drawable must be non-null, because setCallback is called on it straight away.
     */
    MirroredDrawable(Drawable drawable) {
        this(null, null);
        this.state.drawable = drawable;
        this.state.drawable.setCallback(this);
    }

    private MirroredDrawable(MirroredDrawableState src, Resources resources) {
        this.state = new MirroredDrawableState(src, this, resources);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations()
                | this.state.changingConfigs
                | this.state.drawable.getChangingConfigurations();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // E.g. wrapped padding of left 4 and right 10 is returned as left 10 and right 4. When the
        // result is false, padding is left as the wrapped drawable wrote it.
        if (this.state.drawable.getPadding(padding)) {
            int temp = padding.left;
            padding.left = padding.right;
            padding.right = temp;
            return true;
        }
        return false;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Updates the wrapped drawable too, but returns this wrapper's own visibility change.
        this.state.drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        this.state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.state.drawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return this.state.drawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        this.state.drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return this.state.drawable.setLevel(level);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTintMode(PorterDuff.Mode tintMode) {
        this.state.drawable.setTintMode(tintMode);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the flip from affecting later drawing on the same canvas.
        canvas.save();
        // Translating by left + right of the bounds and then scaling x by -1 maps x to
        // left + right - x, flipping drawing around the bounds' vertical center.
        canvas.translate(getBounds().left + getBounds().right, 0);
        canvas.scale(-1, 1);
        // E.g. with bounds 10..110, a point the wrapped drawable paints at x=30 lands at x=90.
        this.state.drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.state.drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.state.drawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return this.state.drawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return this.state.drawable.getMinimumHeight();
    }

    @Override
    public Region getTransparentRegion() {
        // Reports no known transparent region for the wrapper.
        return null;
    }

    @Override
    public Drawable mutate() {
        // Runs only once. It gives this instance its own copy of the state and mutates the wrapped
        // copy, so later changes don't reach other drawables built from the shared state.
        if (!this.mutated && super.mutate() == this) {
            this.state = new MirroredDrawableState(this.state, this, null);
            this.state.drawable.mutate();
            this.mutated = true;
        }
        return this;
    }

    @Override
    public ConstantState getConstantState() {
        if (this.state.isConstantStateAvailable()) {
            // Refreshes changingConfigs before handing out the state, so copies report the current
            // configuration mask.
            this.state.changingConfigs = getChangingConfigurations();
            return this.state;
        }
        return null;
    }
}
