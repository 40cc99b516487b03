/*
 * Maps an animation fraction onto a table of sampled values: inputs at or past either end return
 * exactly 0 or 1, and other inputs find the table segment that holds them, then pass its two end
 * samples and the position inside it to Helpers.lerp.
 */
package app.animation;

import android.view.animation.Interpolator;

import app.util.Helpers;

abstract class LookupInterpolator implements Interpolator {
    private final float step;
    private final float[] values;

    protected LookupInterpolator(final float[] values) {
        this.values = values;
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    public float getInterpolation(final float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0.0f) {
            return 0.0f;
        }
        // With 5 values the step is 0.25, so input 0.6 gives i = 2 and a position of (0.6 - 0.5) /
        // 0.25 = 0.4 inside the segment. The min keeps i + 1 inside the array.
        final int i = Math.min((int) ((this.values.length - 1) * input), this.values.length - 2);
        return Helpers.lerp(this.values[i + 1], this.values[i], (input - i * this.step) / this.step, this.values[i]);
    }
}
