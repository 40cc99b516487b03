// Stand-in for AndroidX SimpleItemAnimator (androidx.recyclerview.widget.SimpleItemAnimator). Items are not animated.
package androidx.recyclerview.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
    }
}
