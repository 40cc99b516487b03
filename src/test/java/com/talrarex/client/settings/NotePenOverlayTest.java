/*
 * Runs ScreenMainActivity with the note pen preference and overlay permission on, then feeds it a
 * successful capture result. The pen menu and whiteboard are then found among the windows held by
 * Robolectric's WindowManager shadow. Native graphics mode gives the whiteboard real rendering, so
 * a drawn stroke's pixel colour can be read back from a bitmap.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talrarex.client.R;
import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.whiteboard.WhiteboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** With the note pen on and overlay permission, a granted cast shows the pen menu over other apps; its mode button
 * opens the full-screen whiteboard, a colour button sets the pen, close removes the board. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePenOverlayTest {

    /**
     * Walks every view added to the WindowManager. With id 0 it tests the window's own view,
     * otherwise it searches that view for the id. It returns the first match of the requested
     * type, or null.
     */
    private static <T extends View> T inWindows(WindowManager manager, Class<T> type, int id) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            View found = id == 0 ? view : view.findViewById(id);
            if (type.isInstance(found)) {
                return type.cast(found);
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // downTime, eventTime and metaState are all 0. recycle hands the event back to
        // MotionEvent's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void penMenuOpensWhiteboardSetsColourAndCloses() {
        SharedPreferencesUtil.putData("CAST_NOTE_PEN", true);
        ShadowSettings.setCanDrawOverlays(true);
        Constant.serverip = "127.0.0.1";
        ScreenMainActivity activity = Robolectric.buildActivity(ScreenMainActivity.class).setup().get();
        // the user grants the screen capture: the cast runs
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 101),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The pen menu is the root of whichever window contains pen_mode.
        View menu = inWindows(manager, View.class, R.id.pen_mode).getRootView();
        // The close button stays hidden until a whiteboard is open.
        assertEquals(View.GONE, menu.findViewById(R.id.pen_close).getVisibility());

        menu.findViewById(R.id.pen_mode).performClick();
        WhiteboardView board = inWindows(manager, WhiteboardView.class, 0);
        assertNotNull(board);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.pen_close).getVisibility());
        // A second mode click is what makes the colour buttons visible.
        menu.findViewById(R.id.pen_mode).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.pen_color_blue).getVisibility());
        menu.findViewById(R.id.pen_color_blue).performClick();

        // The board is measured and laid out at a fixed 200 × 200 so drawing and touch coordinates
        // match the bitmap.
        board.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // A horizontal stroke along y = 100 from x = 20 to x = 180. Pixel (60, 100) lies on it,
        // between the first two points.
        touch(board, MotionEvent.ACTION_DOWN, 20, 100);
        touch(board, MotionEvent.ACTION_MOVE, 100, 100);
        touch(board, MotionEvent.ACTION_MOVE, 180, 100);
        touch(board, MotionEvent.ACTION_UP, 180, 100);
        board.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(60, 100));

        menu.findViewById(R.id.pen_close).performClick();
        // Close must remove the whiteboard window from the WindowManager.
        assertNull(inWindows(manager, WhiteboardView.class, 0));
    }
}
