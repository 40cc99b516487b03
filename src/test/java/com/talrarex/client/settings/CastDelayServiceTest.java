/*
 * Starts CastDelayService under Robolectric, rotates the default display and broadcasts a
 * configuration change. It then checks that the service rewrote the MediaCodecConfig encoder size
 * and orientation and started RtspService with a rotation extra. The same checks follow a return
 * to portrait.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.ping.CastDelayService;
import com.talrarex.client.rtsp.RtspService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CastDelayServiceTest {

    @Test
    public void rotationUpdatesEncoderSizeAndAsksRtspServiceToRestart() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(CastDelayService.class).create().startCommand(0, 1);

        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // Idling delivers the configuration broadcast to the service's receiver before the statics
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, MediaCodecConfig.orientation);
        // A landscape rotation swaps the encoder size to 1920 × 1080, and portrait restores width
        // 1080.
        assertEquals(1920, MediaCodecConfig.screen_w);
        assertEquals(1080, MediaCodecConfig.screen_h);
        // getNextStartedService removes the intent it returns, so the portrait check further down
        // reads the restart that follows.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RtspService.class.getName(), restart.getComponent().getClassName());
        // The extra is 2 for landscape and 1 for portrait, not the Surface constant (ROTATION_90
        // is 1).
        assertEquals(2, restart.getIntExtra("rotation", -1));

        // back to portrait
        shadowOf(display).setRotation(Surface.ROTATION_0);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MediaCodecConfig.orientation);
        assertEquals(1080, MediaCodecConfig.screen_w);
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("rotation", -1));
    }
}
