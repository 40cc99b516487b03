/*
 * Feeds NotifyReceiver the pause and start notification intents directly and checks that it posts
 * the matching cast statuses on EventBus under the "ScreenShowStatus" tag. The test instance is
 * itself the subscriber and records each status in order.
 */
package com.talrarex.client.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.util.ArrayList;
import java.util.List;

/** The notification's pause/start buttons reach NotifyReceiver, which posts the cast status to subscribers (once each,
 * though registered twice). */
@RunWith(RobolectricTestRunner.class)
public class NotifyReceiverTest {
    public final List<Integer> statuses = new ArrayList<>();

    @Subscriber(tag = "ScreenShowStatus")
    public void handleScreenShowStatus(int showStatus) {
        statuses.add(showStatus);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void notificationButtonsPostTheCastStatus() {
        EventBus.getDefault().register(this);
        // Registered twice on purpose; two list entries for two posts shows each post is delivered
        // once.
        EventBus.getDefault().register(this);
        Context context = RuntimeEnvironment.getApplication();
        NotifyReceiver receiver = new NotifyReceiver();
        // The pause intent carries no extra and yields status 2; the start intent below passes its
        // extra's value, 1.
        receiver.onReceive(context, new Intent("com.talrarex.client.notification.intent.action.PauseCastScreen"));
        receiver.onReceive(context, new Intent("com.talrarex.client.notification.intent.action.StartCastScreen")
                .putExtra("ScreenShowStatus", 1));
        // Idles the main looper so the posted events are delivered before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2, 1), statuses);
    }
}
