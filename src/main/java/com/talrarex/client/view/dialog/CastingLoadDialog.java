/*
 * Shows a loading dialog whose image plays a frame animation, started on show and stopped on
 * dismiss; a tap outside does not close it.
 */
package com.talrarex.client.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.talrarex.client.R;

public class CastingLoadDialog extends Dialog {
    private AnimationDrawable animationDrawable;
    private Context context;
    private ImageView ivCastingLoading;

    public CastingLoadDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
    }

    @Override
    public void dismiss() {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        super.dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_casting_load);
        setCanceledOnTouchOutside(false);
        ivCastingLoading = findViewById(R.id.iv_casting_loading);
        // The cast requires the layout's image to be an AnimationDrawable. This runs inside the
        // first show(), before show() reaches start(), so the null check there only matters if
        // onCreate has not run.
        animationDrawable = (AnimationDrawable) ivCastingLoading.getDrawable();
    }

    @Override
    public void show() {
        super.show();
        if (animationDrawable != null) {
            animationDrawable.start();
        }
    }
}
