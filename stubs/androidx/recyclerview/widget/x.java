// Stand-in for AndroidX SimpleItemAnimator (R8 name x): t(boolean) = setSupportsChangeAnimations. Items are not animated.
package androidx.recyclerview.widget;

public abstract class x extends RecyclerView.ItemAnimator {
    /** setSupportsChangeAnimations */
    public void t(boolean supportsChangeAnimations) {
    }
}
