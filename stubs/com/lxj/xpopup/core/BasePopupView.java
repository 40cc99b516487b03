// Stand-in for XPopup's BasePopupView (com.lxj.xpopup.core.BasePopupView): on the first show() the implementation
// layout is inflated and onCreate() runs once; the popup is then shown in a full-screen transparent Dialog over the
// activity, with a dim backdrop, and reports onShow/onDismiss/onBackPressed to the builder's callback.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.enums.PopupStatus;
import com.lxj.xpopup.listener.SimpleListener;

/**
 * Popups here open and close without animation. show() and dismiss() update the status and call
 * onShow or onDismiss at once, where XPopup reports them after its animations end.
 * getPopupAnimator and getMaxHeight are never consulted.
 */
public class BasePopupView extends FrameLayout {
    public PopupStatus popupStatus = PopupStatus.Dismiss;

    // set by XPopup.Builder
    public Boolean dismissOnBackPressed = Boolean.TRUE;
    public Boolean dismissOnTouchOutside = Boolean.TRUE;
    public Boolean hasShadowBg = Boolean.TRUE;
    public boolean autoFocusEditText;
    public Boolean autoOpenSoftInput = Boolean.FALSE;
    public SimpleListener callback;

    private Dialog dialog;
    private View contentView;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return 0;
    }

    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    protected void onCreate() {
    }

    /** The popup's content when it has no implementation layout. */
    protected View createContentView() {
        return new FrameLayout(getContext());
    }

    public BasePopupView show() {
        if (popupStatus == PopupStatus.Show || popupStatus == PopupStatus.Showing) {
            return this;
        }
        popupStatus = PopupStatus.Showing;
        if (dialog == null) {
            contentView = getImplLayoutId() != 0
                    ? LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false)
                    : createContentView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(contentView.getLayoutParams() != null
                    ? contentView.getLayoutParams() : new ViewGroup.LayoutParams(-2, -2));
            lp.gravity = Gravity.CENTER;
            int maxWidth = getMaxWidth();
            if (maxWidth > 0 && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = maxWidth;
            }
            contentView.setClickable(true); // touches inside the content never reach the backdrop
            addView(contentView, lp);
            setOnClickListener(v -> {
                if (Boolean.TRUE.equals(dismissOnTouchOutside)) dismiss();
            });
            onCreate();

            dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar) {
                @Override
                public void onBackPressed() {
                    if (callback != null && callback.onBackPressed(BasePopupView.this)) return;
                    if (Boolean.TRUE.equals(dismissOnBackPressed)) BasePopupView.this.dismiss();
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(this, new ViewGroup.LayoutParams(-1, -1));
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -1);
        }
        setBackgroundColor(Boolean.TRUE.equals(hasShadowBg) ? 0x80000000 : Color.TRANSPARENT);
        dialog.show();
        popupStatus = PopupStatus.Show;
        if (autoFocusEditText || Boolean.TRUE.equals(autoOpenSoftInput)) focusFirstEditText(this);
        if (callback != null) callback.onShow(this);
        return this;
    }

    private boolean focusFirstEditText(View view) {
        if (view instanceof EditText) {
            view.requestFocus();
            if (Boolean.TRUE.equals(autoOpenSoftInput)) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (focusFirstEditText(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    public void dismiss() {
        if (popupStatus == PopupStatus.Dismiss || popupStatus == PopupStatus.Dismissing) {
            return;
        }
        popupStatus = PopupStatus.Dismissing;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        popupStatus = PopupStatus.Dismiss;
        if (callback != null) callback.onDismiss(this);
    }

    public boolean isShow() {
        return popupStatus != PopupStatus.Dismiss;
    }
}
