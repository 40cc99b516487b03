// Stand-in for XPopup's LoadingPopupView (com.lxj.xpopup.impl.LoadingPopupView): a rounded dark panel with a spinning
// ProgressBar and the title, built in code and shown like any BasePopupView.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;

/**
 * The title is fixed at construction, where XPopup's LoadingPopupView also lets setTitle change
 * it. With an empty title only the spinner shows.
 */
public class LoadingPopupView extends CenterPopupView {
    private final String title;

    public LoadingPopupView(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    protected View createContentView() {
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE333333);
        bg.setCornerRadius(12 * density);
        panel.setBackground(bg);
        panel.addView(new ProgressBar(getContext()));
        if (!TextUtils.isEmpty(title)) {
            TextView text = new TextView(getContext());
            text.setText(title);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, pad / 2, 0, 0);
            panel.addView(text);
        }
        return panel;
    }
}
