/*
 * Builds the status notification through NotificationHelper and inflates its RemoteViews as the
 * status bar would. It checks the texts and button visibility for each status. Button clicks are
 * delivered by hand to the receivers the manifest declares, and the resulting "ScreenShowStatus"
 * EventBus posts are collected in statuses. setUp clears the helper's static instance and
 * registers the test on EventBus, and tearDown unregisters it.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrarex.client.R;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Each posted status, in arrival order.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private Application app;

    @Subscriber(tag = "ScreenShowStatus")
    public void handleScreenShowStatus(int status) {
        statuses.add(status);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a new helper for this test.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        Constant.RECEIVER_DEVICES_NAME = "Meeting room";
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** The posted notification's own view, as the status bar shows it. */
    private View shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(10086);
        // apply inflates the RemoteViews into a real view tree so texts and visibility can be read
        // like ordinary views.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a button and hands the broadcast its PendingIntent sends to the receiver the manifest declares for it
     * (Robolectric does not deliver to manifest receivers when it reads the manifest from the resource apk). */
    private void click(View root, int id) throws Exception {
        // Clearing first limits dispatch to the broadcasts this one click sends.
        shadowOf(app).clearBroadcastIntents();
        root.findViewById(id).performClick();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Each matching receiver class is created by its no-argument constructor, and
            // onReceive is called directly with the sent intent.
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, sent);
            }
        }
        // Idling runs anything the receivers posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void castingNotificationButtonsReachScreenShowStatus() throws Exception {
        NotificationHelper helper = NotificationHelper.getInstance(app);
        // Status 1 is set before the notification is built, so the first build already shows the
        // casting buttons.
        helper.updateStatus(1, true);
        helper.buildNotification();
        View root = shown();
        assertEquals("Meeting room", text(root, R.id.notification_receiver_device_name));
        assertEquals(app.getString(R.string.notification_desc), text(root, R.id.notification_desc));
        click(root, R.id.tv_tip_button);
        click(root, R.id.tv_add_url);
        // pause button posts 2, the stop button posts the casting status 1
        assertEquals(List.of(2, 1), statuses);
    }

    @Test
    public void statesSetTheButtons() throws Exception {
        NotificationHelper helper = NotificationHelper.getInstance(app);
        helper.buildNotification();
        helper.updateStatus(0, true);
        // The view is re-read after each update because the assertions expect updateStatus to
        // refresh the posted notification.
        View root = shown();
        assertEquals(View.GONE, root.findViewById(R.id.tv_tip_button).getVisibility());
        assertEquals(app.getString(R.string.waiting_connect), text(root, R.id.tv_add_url));
        helper.updateStatus(1, true);
        root = shown();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_tip_button).getVisibility());
        assertEquals(app.getString(R.string.cast_paused), text(root, R.id.tv_tip_button));
        assertEquals(app.getString(R.string.stop_cast), text(root, R.id.tv_add_url));
        helper.updateStatus(2, true);
        root = shown();
        assertEquals(View.GONE, root.findViewById(R.id.tv_tip_button).getVisibility());
        click(root, R.id.tv_add_url);
        // In status 2 the tip button is gone, and the remaining button posts 2.
        assertEquals(List.of(2), statuses);
    }
}
