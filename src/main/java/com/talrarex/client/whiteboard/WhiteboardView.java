/*
 * FrameLayout that stacks a full-size DrawingBoardView with a ToolBarView pinned to the bottom.
 * Every constructor runs initViews, which creates one StrokeGroup and passes its stroke list to
 * the board. Strokes drawn on the board are therefore appended to that group's list until the
 * board swaps the list out, on detach or on another setStrokeList call.
 */
package com.talrarex.client.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.talrarex.client.whiteboard.bean.StrokeGroup;
import com.talrarex.client.whiteboard.view.DrawingBoardView;
import com.talrarex.client.whiteboard.view.ToolBarView;

import java.util.ArrayList;
import java.util.List;

public class WhiteboardView extends FrameLayout implements ToolBarView.ToolBarCallback {
    // 绘板控制器
    private DrawingBoardView drawingBoard;
    // 工具栏控制
    private ToolBarView toolBar;

    /**
     * Only one group is created, and the group at index 0 backs the drawing board.
     */
    private List<StrokeGroup> strokeGroups;

    public WhiteboardView(Context context) {
        super(context);
        initViews();
    }

    public WhiteboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WhiteboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        strokeGroups = new ArrayList<>();
        StrokeGroup drawingBoardGroup = new StrokeGroup();
        strokeGroups.add(drawingBoardGroup);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        drawingBoard = new DrawingBoardView(getContext());
        // The list is empty at this point, so the board keeps the reference and leaves bitmap
        // creation to onDraw. That matters here because the view has not been laid out and its
        // size is still 0.
        drawingBoard.setStrokeList(drawingBoardGroup.getStrokes());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        drawingBoard.setLayoutParams(params);
        addView(drawingBoard);

        toolBar = new ToolBarView(getContext());
        LayoutParams toolBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp.
        toolBarParams.setMargins(16,16,16,16);
        toolBarParams.gravity = Gravity.BOTTOM;
        toolBar.setLayoutParams(toolBarParams);
        toolBar.setCallback(this);
        addView(toolBar);
    }

    /**
     * 设置画笔颜色
     * @param colorString 颜色字符串
     */
    public void setStrokeColor(String colorString) {
        // Only strokes started after this call use the new color, because a stroke's color is
        // fixed at touch-down.
        drawingBoard.setStrokeColor(colorString);
    }

    public void setCallback(ViewCallback callback) {

    }

    public interface ViewCallback {

    }
}
