// Stand-in for AndroidX core's NotificationManagerCompat (R8 name h_2): delegates to the platform NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class h_2 {
    private final NotificationManager manager;

    private h_2(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** from */
    public static h_2 e(Context context) {
        return new h_2(context);
    }

    /** areNotificationsEnabled */
    public boolean a() {
        return manager.areNotificationsEnabled();
    }
}
