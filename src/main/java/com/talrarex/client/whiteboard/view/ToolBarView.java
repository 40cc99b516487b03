/*
 * RelativeLayout that adds no child views; its page getters return 0, and its click handler and
 * callback setter do nothing.
 */
package com.talrarex.client.whiteboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolBarView extends RelativeLayout implements View.OnClickListener {
    /**
     * The interface declares no methods, so WhiteboardView implements it without any code.
     */
    public interface ToolBarCallback {

    }

    public ToolBarView(Context context) {
        super(context);
    }

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCurrentPage() {
        return 0;
    }

    public int getTotalPage() {
        return  0;
    }

    @Override
    public void onClick(View v) {

    }

    public void setCallback(ToolBarView.ToolBarCallback callback) {

    }
}
