/*
 * Maps points and sizes between coordinate spaces with android.graphics.Matrix: a display onto a
 * fixed 0–65535 square and back, video into a display with centered aspect-preserving scaling, and
 * points through the inverse of a given matrix. Temporary Matrix and RectF objects come from two
 * static pools and are handed back after use, so calls reuse them instead of allocating. Anything
 * borrowed through a public take method must be passed to the matching given method and not used
 * after that.
 */
package com.talrarex.client.reverse.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.Queue;

public class MathUtils {

    /**
     * Shared by every static helper; at most 20 idle instances are kept, and extras handed back
     * are dropped.
     */
    private static MatrixPool mMatrixPool;
    private static RectFPool mRectFPool;

    static {
        mMatrixPool = new MatrixPool(20);
        mRectFPool = new RectFPool(20);
    }

    /*************     绝对坐标     *************/
    public static float[] getAbsolute(float[] displays, int displayWidth, int displayHeight) {
        float[] absolutes = new float[2];

        Matrix matrix = matrixTake();

        RectF src = rectFTake(0, 0, displayWidth, displayHeight);
        RectF dst = rectFTake(0, 0, 65535, 65535);
        // FILL scales each axis on its own, so the display covers the whole 0–65535 square; e.g.
        // on a 1080x1920 display the point (540, 960) becomes (32767.5, 32767.5).
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        matrix.mapPoints(absolutes, displays);

        rectFGiven(src);
        rectFGiven(dst);

        matrixGiven(matrix);

        return absolutes;
    }

    /**
     * 将视频宽高，转换成Server显示屏上的宽高大小
     * 需要用到绝对坐标的相关知识
     *
     * @param videoWidth    视频原始宽
     * @param videoHeight   视频原始高
     * @param displayWidth  Server宽
     * @param displayHeight Server高
     * @return 视频显示在Server中时候的宽高。<br> int[0]:所占宽，int[1]:所占高
     */
    public static int[] getAbsoluteWH(int videoWidth, int videoHeight, int displayWidth, int displayHeight) {
        float[] result = new float[2];
        RectF rectF = new RectF();
        rectF.right = videoWidth;
        rectF.bottom = videoHeight;

        Matrix matrix = matrixTake();

        RectF src = rectFTake(0, 0, videoWidth, videoHeight);
        RectF dst = rectFTake(0, 0, displayWidth, displayHeight);
        // CENTER scales both axes by the smaller ratio and centers the result, so the video keeps
        // its aspect ratio inside the display.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        matrix.mapRect(rectF);

        result[0] = rectF.right - rectF.left;
        result[1] = rectF.bottom - rectF.top;

        rectFGiven(src);
        rectFGiven(dst);

        matrixGiven(matrix);

        int width = (int) result[0];
        int height = (int) result[1];

        // Sizes are truncated and then rounded down to even; e.g. a 1280x720 video in a 999x999
        // display maps to 999x561.94, truncated to 999x561, returned as 998x560.
        return new int[]{width - width % 2, height - height % 2};
    }

    /**
     * 获取两个点之间的距离
     */
    public static float getDistance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 获取matrix中的缩放比例
     * 第一个点x方向的缩放
     * 第二个点y方向的缩放
     */
    public static float[] getMatrixScale(Matrix matrix) {
        if (matrix != null) {
            float[] matrixArr = new float[9];
            matrix.getValues(matrixArr);

            // Indices 0 and 4 are the MSCALE_X and MSCALE_Y entries of the row-major 3x3 values;
            // under rotation or skew they are not pure scale factors.
            float scaleX = matrixArr[0];
            float scaleY = matrixArr[4];

            return new float[]{scaleX, scaleY};
        }

        // A null matrix yields {0, 0}.
        return new float[2];
    }

    /**
     * 视频点经过变换后的坐标点逆变换
     */
    public static float[] inverseMatrixPoint(float[] src, Matrix curMatrix) {
        if (src == null || curMatrix == null) {
            return new float[2];
        }

        float[] result = new float[2];
        Matrix matrix = matrixTake();
        // The pooled matrix starts as identity, and invert leaves it untouched when curMatrix is
        // singular, so the point then comes back unchanged.
        curMatrix.invert(matrix);   // 逆变
        matrix.mapPoints(result, src);

        matrixGiven(matrix);

        return result;
    }


    public static void matrixGiven(Matrix matrix) {
        mMatrixPool.given(matrix);
    }
    /**
     * Returns a pooled matrix reset to identity, or a new one when the pool is empty.
     */
    public static Matrix matrixTake() {
        return mMatrixPool.take();
    }
    public static void rectFGiven(RectF rectF) {
        mRectFPool.given(rectF);
    }
    public static RectF rectFTake() {
        return mRectFPool.take();
    }

    /**
     * Copies src into the borrowed matrix; a null src leaves it as identity.
     */
    public static Matrix matrixTake(Matrix src) {
        Matrix matrix = mMatrixPool.take();
        if (src != null) {
            matrix.set(src);
        }
        return matrix;
    }

    public static RectF rectFTake(float left, float top, float right, float bottom) {
        RectF rectF = mRectFPool.take();
        rectF.set(left, top, right, bottom);

        return rectF;
    }

    public static RectF rectFTake(RectF src) {
        RectF rectF = mRectFPool.take();
        if (src != null) {
            rectF.set(src);
        }

        return rectF;
    }


    /**
     * 将视频窗口缩放至全屏的缩放量矩阵反转得到反转缩放量矩阵。
     * 视频窗口中一点P 缩放该矩阵得到对应 Server 窗口中的点。
     * 该矩阵反转后得到从 Server 窗口中一点 P 经过反转矩阵到达视频窗口中一点 P。
     * P/反转矩阵 -> 视频窗口中一点P
     *
     * @param src 当前显示窗口中的坐标
     * @param displayWidth 显示的宽度
     * @param displayHeight 显示的高度
     * @return 视频窗口中的坐标
     */
    public static float[] inverseMatrixPoint(float[] src, int displayWidth, int displayHeight) {
        // Reverses getAbsolute: builds the same display-to-0–65535 FILL mapping, inverts it in
        // place and maps the point back; e.g. (32767.5, 32767.5) on a 1080x1920 display returns
        // (540, 960). A null src yields {0, 0}.
        if (src == null) {
            return new float[2];
        }

        float[] result = new float[2];
        Matrix matrix = matrixTake();
        matrix.setRectToRect(rectFTake(0, 0, displayWidth, displayHeight),
                rectFTake(0, 0, 65535, 65535), Matrix.ScaleToFit.FILL);
        matrix.invert(matrix);
        matrix.mapPoints(result, src);

        matrixGiven(matrix);

        return result;
    }

    public static float[] getCenterPoint(float x1, float y1, float x2, float y2) {
        return new float[]{(x1 + x2) / 2, (y1 + y2) / 2};
    }

    /**
     * Bounded free list: take reuses an idle object after resetting it or creates one, and given
     * keeps a returned object only while fewer than capacity are idle.
     */
    private abstract static class ObjectsPool<T>{

        private Queue<T> mQueue;
        private int mSize;

        public ObjectsPool(int capacity) {
            mSize = capacity;
            mQueue = new LinkedList<>();
        }

        public void given(T obj) {
            if (obj == null) {
                return;
            }

            if (mQueue.size() < mSize) {
                mQueue.offer(obj);
            }
        }

        public T take() {
            if (mQueue.size() == 0) {
                return newInstance();
            } else {
                T t = mQueue.poll();
                return resetInstance(t);
            }
        }

        protected abstract T newInstance();
        protected abstract T resetInstance(T obj);
    }

    private static class MatrixPool extends ObjectsPool<Matrix>{

        public MatrixPool(int capacity) {
            super(capacity);
        }

        @Override
        protected Matrix newInstance() {
            return new Matrix();
        }

        @Override
        protected Matrix resetInstance(Matrix obj) {
            obj.reset();
            return obj;
        }
    }

    private static class RectFPool extends ObjectsPool<RectF>{

        public RectFPool(int capacity) {
            super(capacity);
        }

        @Override
        protected RectF newInstance() {
            return new RectF();
        }

        @Override
        protected RectF resetInstance(RectF obj) {
            obj.setEmpty();
            return obj;
        }
    }
}
