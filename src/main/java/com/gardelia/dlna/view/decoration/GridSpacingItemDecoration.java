package com.gardelia.dlna.view.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps around the cells of a grid: half the horizontal and vertical spacing on each side of a
 * cell, and the edge spacing kept free along the grid's outer border (all in dp).
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int edge;

    public GridSpacingItemDecoration(Context context, int horizontalDp, int verticalDp, int edgeDp) {
        float density = context.getResources().getDisplayMetrics().density;
        horizontal = Math.round(horizontalDp * density);
        vertical = Math.round(verticalDp * density);
        edge = Math.round(edgeDp * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getPaddingLeft() != edge) {
            parent.setPadding(edge, edge, edge, edge);
            parent.setClipToPadding(false);
        }
        outRect.set(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2);
    }
}
