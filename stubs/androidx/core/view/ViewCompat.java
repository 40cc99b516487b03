// Stand-in for AndroidX core's ViewCompat (androidx.core.view.ViewCompat): animate().
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static ViewPropertyAnimatorCompat animate(View view) {
        return new ViewPropertyAnimatorCompat(view.animate());
    }
}
