// Stand-in for AndroidX core's ViewCompat (R8 name androidx.core.e.r): animate().
package androidx.core.e;

import android.view.View;

public class r {
    /** animate */
    public static z d(View view) {
        return new z(view.animate());
    }
}
