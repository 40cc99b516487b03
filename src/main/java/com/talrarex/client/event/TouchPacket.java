/*
 * Builds the 8-byte mouse message for one pointer: the constructor keeps the event's coordinates
 * and the view size, and toBytes clamps, scales and packs them.
 */
package com.talrarex.client.event;

import android.view.MotionEvent;

import com.talrarex.client.reverse.server.TouchRunnable;
import com.talrarex.client.reverse.utils.MathUtils;

/**
 * One pointer of a mouse message to the receiver: [function][type][pointerId][action][X u16][Y u16].
 * X and Y are clamped to the view and scaled onto 0..65535, like the touch message.
 */
public class TouchPacket {
    private final int function;
    private final int type;
    private final int pointerId;
    private final int action;
    private final float x;
    private final float y;
    private final int viewWidth;
    private final int viewHeight;

    public TouchPacket(int function, int type, int pointerId, MotionEvent event, int action, int viewWidth, int viewHeight) {
        this.function = function;
        this.type = type;
        this.pointerId = pointerId;
        this.action = action;
        // Read once here, so later changes to the MotionEvent do not alter the packet.
        this.x = event.getX();
        this.y = event.getY();
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public byte[] toBytes() {
        // Clamping first keeps off-view touches on the edge: on a 1080-wide view, x = -5 becomes 0
        // and x = 1200 becomes 1080 before scaling.
        float[] point = MathUtils.getAbsolute(new float[]{
                Math.max(0, Math.min(x, viewWidth)),
                Math.max(0, Math.min(y, viewHeight))}, viewWidth, viewHeight);
        byte[] bytes = new byte[8];
        // The (byte) casts keep only the low 8 bits of each field.
        bytes[0] = (byte) function;
        bytes[1] = (byte) type;
        bytes[2] = (byte) pointerId;
        bytes[3] = (byte) action;
        System.arraycopy(TouchRunnable.int2Bytes((int) point[0], 2), 0, bytes, 4, 2);
        System.arraycopy(TouchRunnable.int2Bytes((int) point[1], 2), 0, bytes, 6, 2);
        return bytes;
    }
}
