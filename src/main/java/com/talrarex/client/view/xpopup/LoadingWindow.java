package com.talrarex.client.view.xpopup;

import android.content.Context;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;

/**
 * Popup with a spinner and a message, shown while a connection or transfer is under way.
 */
public class LoadingWindow extends CenterPopupView {
    private final String text;

    public LoadingWindow(Context context, String text) {
        super(context);
        this.text = text;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.window_loading;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((TextView) findViewById(R.id.tv_loading_text)).setText(text);
    }
}
