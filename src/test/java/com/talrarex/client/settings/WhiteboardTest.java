/*
 * Robolectric tests that feed the drawing views synthetic touch events, then check either the
 * bounds of the recorded stroke paths or the pixels drawn into a 200 by 200 bitmap. Native
 * graphics mode makes both come from real drawing code. Each test builds its own view and list, so
 * nothing carries over between tests.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrarex.client.whiteboard.WhiteboardView;
import com.talrarex.client.whiteboard.bean.Stroke;
import com.talrarex.client.whiteboard.view.DrawingBoardView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardTest {

    /**
     * Builds a one-pointer event with down time and event time 0 and no meta state. It goes
     * through dispatchTouchEvent like a real touch and is then recycled, so it must not be kept.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so any pixel the view does not paint reads
     * 0.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void moveEventKeepsItsCurrentPoint() {
        DrawingBoardView board = new DrawingBoardView(RuntimeEnvironment.getApplication());
        List<Stroke> strokes = new ArrayList<>();
        board.setStrokeList(strokes);
        touch(board, MotionEvent.ACTION_DOWN, 10, 10);
        // a move without batched history samples
        touch(board, MotionEvent.ACTION_MOVE, 190, 150);
        RectF bounds = new RectF();
        strokes.get(0).getPath().computeBounds(bounds, true);
        // Both limits sit 10 below the midpoint (100, 80) of the down and move points. A path
        // stuck at (10, 10) fails, and one that reaches halfway passes.
        assertTrue("stroke reaches toward the move point: " + bounds, bounds.right > 90 && bounds.bottom > 70);
    }

    /** A null list, and a detach and attach again, leave a board that takes touches; the caller's list keeps its strokes. */
    @Test
    public void boardKeepsWorkingAfterNullListAndReattach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DrawingBoardView board = new DrawingBoardView(activity);
        board.setStrokeList(null);
        root.addView(board);
        // Runs work queued on the main looper, such as work from attaching, before the board is
        // drawn and touched.
        shadowOf(Looper.getMainLooper()).idle();
        draw(board);
        touch(board, MotionEvent.ACTION_DOWN, 10, 10);
        touch(board, MotionEvent.ACTION_UP, 10, 10);

        List<Stroke> strokes = new ArrayList<>();
        board.setStrokeList(strokes);
        draw(board);
        touch(board, MotionEvent.ACTION_DOWN, 20, 20);
        touch(board, MotionEvent.ACTION_UP, 20, 20);
        // Detaching must leave the caller's list holding its one stroke.
        root.removeView(board);
        assertEquals(1, strokes.size());
        root.addView(board);
        // The same list is set again between this down and the one at 40; a final count of 2
        // allows one new stroke across both downs.
        touch(board, MotionEvent.ACTION_DOWN, 30, 30);
        board.setStrokeList(strokes);
        touch(board, MotionEvent.ACTION_DOWN, 40, 40);
        assertEquals(2, strokes.size());
    }

    /** A cancelled gesture does not join the next touch's point. */
    @Test
    public void cancelledStrokeIsNotJoinedToTheNextTouch() {
        DrawingBoardView board = new DrawingBoardView(RuntimeEnvironment.getApplication());
        // With no parent, this layout call alone gives the board its 200 by 200 size.
        board.layout(0, 0, 200, 200);
        List<Stroke> strokes = new ArrayList<>();
        board.setStrokeList(strokes);
        draw(board);
        touch(board, MotionEvent.ACTION_DOWN, 20, 20);
        touch(board, MotionEvent.ACTION_MOVE, 60, 20);
        touch(board, MotionEvent.ACTION_CANCEL, 60, 20);
        touch(board, MotionEvent.ACTION_DOWN, 180, 180);
        RectF bounds = new RectF();
        strokes.get(0).getPath().computeBounds(bounds, true);
        // If the first path were joined to (180, 180), its bounds would reach far below y 30;
        // drawn alone, it stays at y 20.
        assertTrue("first stroke stays where it was drawn: " + bounds, bounds.bottom < 30);
        assertEquals(2, strokes.size());
    }

    @Test
    public void strokeIsDrawnInTheChosenColour() {
        WhiteboardView whiteboard = new WhiteboardView(RuntimeEnvironment.getApplication());
        whiteboard.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        whiteboard.layout(0, 0, 200, 200);
        draw(whiteboard);
        whiteboard.setStrokeColor("#0000FF");
        touch(whiteboard, MotionEvent.ACTION_DOWN, 20, 100);
        touch(whiteboard, MotionEvent.ACTION_MOVE, 100, 100);
        touch(whiteboard, MotionEvent.ACTION_MOVE, 180, 100);
        touch(whiteboard, MotionEvent.ACTION_UP, 180, 100);
        Bitmap bitmap = draw(whiteboard);
        // (60, 100) lies on the stroke along y 100 and must be exactly opaque blue. (60, 20) lies
        // 80 pixels above and must stay 0, so no background may be painted.
        assertEquals(Color.BLUE, bitmap.getPixel(60, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(60, 20));
    }
}
