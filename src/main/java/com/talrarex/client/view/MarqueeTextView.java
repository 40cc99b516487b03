/*
 * Passes each standard constructor straight to TextView so it works from code and from XML
 * layouts, changing only the focus check.
 */
package com.talrarex.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports focus, so a single-line marquee keeps scrolling.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true whatever the real focus state.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
