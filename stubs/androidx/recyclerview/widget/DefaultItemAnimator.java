// Stand-in for AndroidX DefaultItemAnimator: the default animator of a RecyclerView.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
