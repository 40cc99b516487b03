/*
 * Draws a filled horizontal bar below each visible row of a RecyclerView except the last, using a
 * paint set up once in the constructor. No space is reserved for the bars, so each bar paints over
 * the top of the row that follows it.
 */
package com.talrarex.client.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight = 2;
    private Paint paint;

    public DividerItemDecoration(int dividerHeight, int color) {
        this.dividerHeight = dividerHeight;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        // Zero offsets keep rows packed together, so the bar height never pushes rows apart.
        rect.set(0, 0, 0, 0);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        canvas.save();
        // Bars are inset 16 pixels from each padded edge, so with width 1080 and no padding a bar
        // spans x 16 to 1064.
        int paddingLeft = recyclerView.getPaddingLeft() + 16;
        int measuredWidth = (recyclerView.getMeasuredWidth() - recyclerView.getPaddingRight()) - 16;
        int childCount = recyclerView.getChildCount();
        // Stopping at childCount - 1 leaves no bar under the last visible child.
        for (int i = 0; i < childCount - 1; i++) {
            View child = recyclerView.getChildAt(i);
            int bottom = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            // A row ending at y 200 with no bottom margin and a height of 2 gets a bar from 200 to
            // 202.
            int dividerBottom = this.dividerHeight + bottom;
            if (this.paint != null) {
                canvas.drawRect(paddingLeft, bottom, measuredWidth, dividerBottom, this.paint);
            }
        }
        canvas.restore();
    }
}
