/*
 * Floating view for the delay service that inflates float_layout. It allows moving or touching,
 * returns false for the adsorb option, and registers no listeners.
 */
package com.talrarex.client.ping;

import android.content.Context;
import android.widget.TextView;

import com.talrarex.client.R;
import com.talrarex.client.view.xfloatview.XFloatView;

public class DelayFloatView extends XFloatView {

    public DelayFloatView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.float_layout;
    }

    @Override
    protected void initFloatView() {
        TextView textView = (TextView)findViewById(R.id.tv_float);
        getWindowManager().getDefaultDisplay();
    }

    @Override
    protected boolean canMoveOrTouch() {
        return true;
    }

    @Override
    protected boolean isAdsorbView() {
        return false;
    }

    @Override
    protected void initListener() {

    }


}
