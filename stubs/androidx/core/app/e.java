// Stand-in for AndroidX core's NotificationCompat.Builder (R8 name e, members in the R8 order):
// wraps the platform Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class e {
    private final Notification.Builder builder;

    public e(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    /** build */
    public Notification a() {
        return builder.build();
    }

    /** setChannelId */
    public e b(String channelId) {
        builder.setChannelId(channelId);
        return this;
    }

    /** setContent */
    public e c(RemoteViews views) {
        builder.setCustomContentView(views);
        return this;
    }

    /** setContentIntent */
    public e d(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** setContentText */
    public e e(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** setCustomContentView */
    public e f(RemoteViews views) {
        builder.setCustomContentView(views);
        return this;
    }

    /** setDefaults */
    public e g(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** setOngoing */
    public e h(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** setPriority */
    public e i(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** setSmallIcon */
    public e j(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** setTicker */
    public e k(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    /** setWhen */
    public e l(long when) {
        builder.setWhen(when);
        return this;
    }
}
