/*
 * Drives the app-picker screen with Robolectric against a local receiver reached over a real
 * TouchServer socket. It checks the list request the screen sends, the grid it fills from the
 * reply and the open command a tap sends. The server is published through the static
 * TouchServerHolder, so tearDown clears it and closes the receiver before the next test runs.
 */
package com.talrarex.client.aircontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;
import com.talrarex.client.aircontroller.activity.AirAppActivity;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.reverse.TestReceiver;
import com.talrarex.client.reverse.server.TouchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AirAppActivityTest {
    private TestReceiver receiver;

    @After
    public void tearDown() throws Exception {
        TouchServerHolder.setServer(null);
        if (receiver != null) receiver.close();
    }

    /** J6: the app list is asked for after 1 s, the receiver's JSON (Base64 icons) fills the grid, a tap opens the app. */
    @Test
    public void showsReceiverAppsAndOpensOne() throws Exception {
        receiver = new TestReceiver();
        TouchServer server = new TouchServer();
        server.setAccept(true);
        server.startServer();
        // The screen finds its link only through the holder, so the server is published before the
        // activity is built.
        TouchServerHolder.setServer(server);
        receiver.awaitControlLink();
        // awaitControlLink returns once the socket is up; the short sleep gives the server side
        // time to settle before the screen starts sending.
        Thread.sleep(100);

        AirAppActivity activity = Robolectric.buildActivity(AirAppActivity.class).setup().get();
        // Advancing the main looper's clock by one second fires the delayed list request without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The request is one 8-byte message: type 4 followed by seven zero bytes.
        assertArrayEquals(new byte[]{4, 0, 0, 0, 0, 0, 0, 0}, receiver.next());
        RecyclerView grid = activity.findViewById(R.id.app_list_rv);
        // Both counts are checked because the adapter can hold four items before the RecyclerView
        // has laid out four child views, and getChildAt(0) needs a laid-out row.
        TestReceiver.idleUntil(() -> grid.getAdapter().getItemCount() == 4 && grid.getChildCount() == 4);

        TextView name = grid.getChildAt(0).findViewById(R.id.name_app);
        assertEquals("Browser", name.getText().toString());
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.icon_app)).getDrawable());
        grid.getChildAt(0).findViewById(R.id.container_app).performClick();
        byte[] open = receiver.next();
        // The open message carries the package name's byte length in byte 1 and the UTF-8 name
        // from byte 2, so the string is cut at exactly that length.
        assertEquals("org.receiver.browser", new String(open, 2, open[1], StandardCharsets.UTF_8));
    }

    /** Without an answer the loading ends after 30 s with the timeout toast. */
    @Test
    public void timesOutWithoutReply() {
        // No server is held in this test, so no reply can arrive and only the timeout path can end
        // the loading.
        Robolectric.buildActivity(AirAppActivity.class,
                new Intent().putExtra("keyId", 5).putExtra("shouldReturn", true)).setup();
        // The looper is advanced the full 30 seconds so the timeout runnable runs and posts its
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_request_timeout),
                ShadowToast.getTextOfLatestToast());
    }
}
