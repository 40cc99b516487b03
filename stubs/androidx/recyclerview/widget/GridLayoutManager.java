// Stand-in for AndroidX GridLayoutManager: a vertical grid of spanCount equal-width columns.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spans = Math.max(1, spanCount);
    }
}
