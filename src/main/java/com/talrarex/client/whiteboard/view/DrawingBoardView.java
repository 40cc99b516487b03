/*
 * Finger-drawing view that keeps finished strokes in an offscreen ARGB bitmap and paints
 * in-progress strokes over it on each frame. A touch-down (the first pointer, or extra pointers in
 * pen mode) creates a Stroke with a fresh id, adds it to the active and record lists, and maps the
 * pointer id to it. Moves extend each mapped stroke's Path with midpoint-smoothed quads. A
 * pointer-up adds the last point, burns the stroke into the bitmap through drawStroke and drops it
 * from the active list. Eraser strokes use PorterDuff CLEAR and cut transparent holes.
 * setPaintMode and ACTION_CANCEL burn in all active strokes, and setStrokeList replaces and
 * replays the record.
 */
package com.talrarex.client.whiteboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.talrarex.client.R;
import com.talrarex.client.whiteboard.bean.PaintMode;
import com.talrarex.client.whiteboard.bean.Stroke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实现 画板功能，目前不支持保存对象图，只支持根据数据集合重绘
 */
public class DrawingBoardView extends View {
    // 笔刷颜色
    private String strokeColor = "#ff0000";
    // 笔刷粗细
    private float strokeWidth = 5f;
    // 擦除粗细
    private float eraserWidth = 80f;
    // 擦除图
    private Bitmap eraserBitmap;
    // 擦除器当前位置
    private float eraserX, eraserY;

    // 当前笔刷模式
    private PaintMode paintMode = PaintMode.MODE_PEN;

    // 主绘板图
    private Bitmap bitmap;
    // 主绘板画笔
    private final Paint bitmapPaint;
    // 主绘板画布
    private Canvas canvas;
    // 异步线程执行
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    // 橡皮擦模式
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    // 完整笔迹
    private List<Stroke> strokes;
    // 正在画的笔迹
    private List<Stroke> activeStrokes;

    // 笔迹画笔
    private final Paint strokePaint;

    // 当前笔刷工具对应每一个 触摸点 包含的线对象id
    private final Map<Integer, String> pointerStrokeIds;

    // 当前笔刷工具对应每一个 触摸点 包含的线对象id 的 x坐标
    private final Map<String, Float> lastXByStroke;

    // 当前笔刷工具对应每一个 触摸点 包含的线对象id 的 y坐标
    private final Map<String, Float> lastYByStroke;

    public DrawingBoardView(Context context) {
        super(context);
        // A software layer makes the CLEAR mode used in onDraw act on this view's own pixels, so
        // an eraser in progress shows its holes before it is burned into the bitmap.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        strokes = new ArrayList<>();
        activeStrokes = new ArrayList<>();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        pointerStrokeIds = new HashMap<>();
        lastXByStroke = new HashMap<>();
        lastYByStroke = new HashMap<>();
        eraserBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.eraser_2);
        // The eraser width is the mean of the icon's sides, so the cleared line matches the icon;
        // a 60×100 icon, for example, gives 80.
        eraserWidth = (eraserBitmap.getWidth() + eraserBitmap.getHeight()) / 2f;
        // This shared paint is reused for active strokes and for replay; its color, width and
        // xfermode are overwritten for each stroke.
        strokePaint = createPaint(strokeColor,strokeWidth);
    }

    /**
     * Midpoint smoothing: the previous raw point becomes the quad's control point and the curve
     * ends halfway to the new point, which rounds off corners. For example, previous (10,10) and
     * new (20,30) give quadTo(10,10,15,20), and (20,30) is stored as the next control point. With
     * no stored point the previous defaults to the new one, which produces a zero-length quad.
     */
    private void addSmoothPoint(String strokeId, Stroke stroke, float x, float y) {
        Float lastXObject = lastXByStroke.get(strokeId);
        Float lastYObject = lastYByStroke.get(strokeId);
        float prevX = lastXObject != null ? lastXObject : x;
        float prevY = lastYObject != null ? lastYObject : y;
        float midX = (x + prevX) / 2;
        float midY = (y + prevY) / 2;
        stroke.getPath().quadTo(prevX, prevY, midX, midY);
        lastXByStroke.put(strokeId, x);
        lastYByStroke.put(strokeId,y);
    }

    /**
     * 创建画笔、工具
     *
     * @param color 颜色字符串
     * @param width 线条宽度
     * @return 画笔对象
     */
    private Paint createPaint(String color, float width) {
        // 笔刷
        Paint paint = new Paint();
        // STROKE 仅空心，FILL 仅填充，
        paint.setStyle(Paint.Style.STROKE);
        //设置Paint的笔帽
        paint.setStrokeCap(Paint.Cap.ROUND);
        //设置Paint的拐角方式
        //当两个图形相交时，交集处的拐角是弧形
        paint.setStrokeJoin(Paint.Join.ROUND);
        //设置Paint的抗锯齿效果
        paint.setAntiAlias(true);
        //设置Paint的防抖动效果
        paint.setDither(true);
        // Color.parseColor throws IllegalArgumentException for an unrecognized string, so every
        // stroke color must be a form it accepts, such as "#ff0000".
        paint.setColor(Color.parseColor(color));
        paint.setStrokeWidth(width);
        return paint;
    }

    /**
     * 绘制单个线对象，如果是橡皮擦模式，需要挖掉被擦的部分
     *
     * @param stroke 笔迹
     */
    private void drawStroke(Stroke stroke) {
        // A fresh Paint leaves the shared strokePaint untouched, since that paint is reconfigured
        // on every frame.
        Paint paint = createPaint(stroke.getColor(),stroke.getWidth());
        if (stroke.getMode() == PaintMode.MODE_ERASER) {
            paint.setXfermode(clearMode);
            // Resetting both coordinates to 0 hides the eraser icon, because onDraw draws it only
            // when one coordinate is positive.
            eraserX = eraserY = 0f;
        } else {
            paint.setXfermode(null);
        }
        Path path = new Path(stroke.getPath());
        // Requires the bitmap canvas, which only onDraw and a non-empty setStrokeList create.
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The list passed to setStrokeList belongs to the caller, so it is let go, not emptied. Both
        // lists are left empty after this, so the board can be touched or given a list again.
        if (bitmap != null) {
            // The bitmap is recycled, and the next onDraw recreates it at the current size.
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
        if (strokes != null) {
            strokes = new ArrayList<>();
        }
        if (activeStrokes != null) {
            activeStrokes.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is created on the first draw because the view's size is known by then.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // this.canvas draws into the bitmap; the canvas parameter is the screen.
        if (this.canvas == null) {
            this.canvas = new Canvas(bitmap);
        }

        // 绘制整体底图
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        // 绘制绘板元素
        if (activeStrokes != null && activeStrokes.size() > 0) {
            // Eraser strokes keep the previous color, which CLEAR ignores; only their width and
            // mode change.
            for (int i = 0; i < activeStrokes.size(); i++) {
                Stroke stroke = activeStrokes.get(i);
                if (stroke.getMode() == PaintMode.MODE_ERASER) {
                    strokePaint.setXfermode(clearMode);
                    strokePaint.setStrokeWidth(stroke.getWidth());
                } else {
                    strokePaint.setXfermode(null);
                    strokePaint.setStrokeWidth(stroke.getWidth());
                    strokePaint.setColor(Color.parseColor(stroke.getColor()));
                }
                canvas.drawPath(stroke.getPath(),strokePaint);
            }
        }

        if (paintMode == PaintMode.MODE_ERASER) {
            // (0,0) is the hidden value set by every reset, so the icon appears only after a move
            // in eraser mode.
            if (eraserX > 0f || eraserY > 0f) {
                float eraserOffsetX = (float) eraserBitmap.getWidth() / 2;
                float eraserOffsetY = (float) eraserBitmap.getHeight() / 2;
                // 绘制橡皮擦焦点图
                canvas.drawBitmap(eraserBitmap, eraserX - eraserOffsetX, eraserY - 0 - eraserOffsetY, bitmapPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Select mode hands touches to View's default handling and records nothing.
        if (paintMode == PaintMode.MODE_SELECT) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                performClick();
                onPointerDown(event);
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Extra fingers start strokes only in pen mode, so in eraser mode the first finger
                // is the only one that erases.
                if(paintMode == PaintMode.MODE_PEN){
                    onPointerDown(event);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // ACTION_UP reports index 0, the last remaining pointer. A pointer with no stroke
                // yields a null id, which finishStroke ignores.
                int pointerId = event.getPointerId(event.getActionIndex());
                String strokeId = pointerStrokeIds.get(pointerId);
                finishStroke(strokeId, event.getX(event.findPointerIndex(pointerId)),
                        event.getY(event.findPointerIndex(pointerId)));
                pointerStrokeIds.remove(pointerId);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // This list is used only to decide whether anything moved and a redraw is needed.
                ArrayList<Stroke> movingStrokes = new ArrayList<>();
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pointerId = event.getPointerId(i);
                    String strokeId = pointerStrokeIds.get(pointerId);
                    if (strokeId != null) {
                        int strokeIndex = findStrokeIndex(strokeId);
                        if (strokeIndex >= 0) {
                            Stroke stroke = activeStrokes.get(strokeIndex);
                            Path path = stroke.getPath();
                            int pointerIndex = event.findPointerIndex(pointerId);
                            // The batched historical samples of this event, then its current point
                            // (j == history size), are added to the path.
                            for (int j = 0; j <= event.getHistorySize(); j++) {
                                boolean current = j == event.getHistorySize();
                                float x = current ? event.getX(pointerIndex) : event.getHistoricalX(pointerIndex, j);
                                float y = (current ? event.getY(pointerIndex) : event.getHistoricalY(pointerIndex, j));
                                addSmoothPoint(strokeId,stroke,x,y);
                                // Only pointer index 0 moves the eraser icon.
                                if (stroke.getMode() == PaintMode.MODE_ERASER && i == 0) {
                                    eraserX = x;
                                    eraserY = y;
                                }
                            }
                            movingStrokes.add(stroke);
                        }
                    }
                }
                if (movingStrokes.size() > 0) {
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // The gesture was taken away: its strokes are burned in as drawn, as on a mode
                // change, so the next touch starts new strokes.
                setPaintMode(paintMode);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 添加画笔笔刷，画笔落下
     *
     * @param event MotionEvent
     */
    private void onPointerDown(MotionEvent event) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        float x = event.getX(event.findPointerIndex(pointerId));
        float y = event.getY(event.findPointerIndex(pointerId));
        // 如果这个点id已经由笔刷工具使用过，将之前的笔刷工具对应的线结束掉
        String prevStrokeId = pointerStrokeIds.get(pointerId);
        if (prevStrokeId != null) {
            finishStroke(prevStrokeId, x, y);
            pointerStrokeIds.remove(pointerId);
        }
        // 创建新的 笔刷id
        String strokeId = UUID.randomUUID().toString().replaceAll("-", "");
        pointerStrokeIds.put(pointerId, strokeId);
        float width;
        if (paintMode == PaintMode.MODE_ERASER) {
            // 如果是橡皮擦模式
            width = eraserWidth;
        } else {
            width = strokeWidth;
        }
        String color = strokeColor;
        // 创建新线对象
        PaintMode mode = paintMode;
        // A zero-length segment means a plain tap still leaves a round dot, thanks to the round
        // cap.
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x, y);
        Stroke stroke = new Stroke(color, width, strokeId, path, mode);

        activeStrokes.add(stroke);
        // The stroke enters the record at touch-down, so the record lists strokes in start order,
        // including ones still being drawn.
        strokes.add(stroke);
        // 记录 线 对应的最后一笔的坐标
        lastXByStroke.put(strokeId, x);
        lastYByStroke.put(strokeId, y);

        // 重绘整个视图
        invalidate();
    }

    /**
     * Adds the lift point, burns the stroke into the bitmap and forgets it. An id that is no
     * longer active, for example one already burned in by setPaintMode, only has its coordinates
     * removed.
     */
    private void finishStroke(String strokeId, float lastX, float lastY) {
        if (strokeId != null) {
            int strokeIndex = findStrokeIndex(strokeId);
            if (strokeIndex >= 0) {
                Stroke stroke = activeStrokes.get(strokeIndex);
                addSmoothPoint(strokeId,stroke,lastX,lastY);
                drawStroke(stroke);
                activeStrokes.remove(strokeIndex);
            }

            lastXByStroke.remove(strokeId);
            lastYByStroke.remove(strokeId);

            // 所有的 线完成了，清空所有临时变量
            if (activeStrokes.size() == 0) {
                // Once no stroke is active, every map is emptied, which also drops entries for
                // pointers whose up event never arrived.
                pointerStrokeIds.clear();
                lastXByStroke.clear();
                lastYByStroke.clear();
                eraserX = eraserY = 0f;
            }
        }
    }

    /**
     * Linear scan of the active list that returns -1 when the id is absent; strokeId must be
     * non-null.
     */
    private int findStrokeIndex(String strokeId) {
        for (int i = 0; i < activeStrokes.size(); i++) {
            if (strokeId.equals(activeStrokes.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the record and rebuilds the bitmap by replaying strokes in order, so each eraser
     * clears only what was drawn before it. A non-empty list needs a laid-out view, because the
     * bitmap takes the current size. An empty or null list leaves bitmap creation to onDraw; a null
     * list starts an empty record.
     */
    public void setStrokeList(List<Stroke> strokes) {
        // The list is kept, not copied, so new strokes are appended to the caller's list.
        this.strokes = strokes != null ? strokes : new ArrayList<>();
        canvas = null;
        // Strokes in progress are discarded without being burned in.
        activeStrokes.clear();
        pointerStrokeIds.clear();
        lastXByStroke.clear();
        lastYByStroke.clear();
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        if (strokes != null && strokes.size() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            for (Stroke stroke : strokes) {
                if (stroke.getMode() == PaintMode.MODE_ERASER) {
                    // The per-stroke paint setup matches onDraw, but here the paths are drawn into
                    // the bitmap.
                    strokePaint.setXfermode(clearMode);
                    strokePaint.setStrokeWidth(stroke.getWidth());
                } else {
                    strokePaint.setXfermode(null);
                    strokePaint.setStrokeWidth(stroke.getWidth());
                    strokePaint.setColor(Color.parseColor(stroke.getColor()));
                }
                Path path = new Path(stroke.getPath());
                        canvas.drawPath(path, strokePaint);
            }
        }
        invalidate();
    }

    public void setPaintMode(PaintMode paintMode) {
        // Burns in every active stroke before switching, so each stroke keeps the mode it started
        // with. ACTION_CANCEL calls this with the current mode purely to flush.
        if (activeStrokes != null && activeStrokes.size() > 0) {
            // 将活动中的线 全部绘制到底图上
            for (int i = 0; i < activeStrokes.size(); i++) {
                drawStroke(activeStrokes.get(i));
            }
            activeStrokes.clear();
            pointerStrokeIds.clear();
            lastXByStroke.clear();
            lastYByStroke.clear();
        }
        this.paintMode = paintMode;
        // Hides the eraser icon until the next move.
        eraserX = eraserY = 0f;
        invalidate();
    }

    public void setStrokeColor(String color) {
        // Read at the next touch-down; strokes already started keep their color.
        this.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        // Sets the pen width only; the eraser keeps its icon-derived width.
        this.strokeWidth = width;
    }
}
