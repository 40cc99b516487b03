// Stand-in for AndroidX core's ViewPropertyAnimatorCompat (androidx.core.view.ViewPropertyAnimatorCompat): wraps
// View.animate().
package androidx.core.view;

import android.view.ViewPropertyAnimator;

public class ViewPropertyAnimatorCompat {
    /**
     * Holds the animator strongly, where AndroidX keeps a weak View reference.
     */
    private final ViewPropertyAnimator animator;

    ViewPropertyAnimatorCompat(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    public ViewPropertyAnimatorCompat rotation(float rotation) {
        animator.rotation(rotation);
        return this;
    }

    public ViewPropertyAnimatorCompat setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void start() {
        animator.start();
    }
}
