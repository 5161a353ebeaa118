package com.pro.touchbar;

import android.view.animation.Interpolator;

/**
 * Runs an animation backwards: the view jumps to the animation's end value (the pressed scale)
 * and returns to its start value, so a pressed button is back at full size when the animation
 * ends.
 */
public class ReverseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return 1f - input;
    }
}
