// Stand-in for AndroidX core's ViewPropertyAnimatorCompat (R8 name androidx.core.e.z): wraps View.animate().
package androidx.core.e;

import android.view.ViewPropertyAnimator;

public class z {
    private final ViewPropertyAnimator animator;

    z(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    /** rotation */
    public z d(float rotation) {
        animator.rotation(rotation);
        return this;
    }

    /** setDuration */
    public z e(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /** start */
    public void k() {
        animator.start();
    }
}
