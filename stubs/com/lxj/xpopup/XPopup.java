// Stand-in for XPopup's entry point (com.lxj.xpopup.XPopup): its Builder collects the popup settings and hands them
// to the popup view (asCustom / asLoading).
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.listener.SimpleListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private Boolean dismissOnBackPressed = Boolean.TRUE;
        private Boolean dismissOnTouchOutside = Boolean.TRUE;
        private Boolean hasShadowBg = Boolean.TRUE;
        private boolean autoFocusEditText;
        private Boolean autoOpenSoftInput = Boolean.FALSE;
        private SimpleListener callback;

        public Builder(Context context) {
            this.context = context;
        }

        /** The popup takes this builder's settings; the caller then calls show(). */
        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.dismissOnBackPressed = dismissOnBackPressed;
            popupView.dismissOnTouchOutside = dismissOnTouchOutside;
            popupView.hasShadowBg = hasShadowBg;
            popupView.autoFocusEditText = autoFocusEditText;
            popupView.autoOpenSoftInput = autoOpenSoftInput;
            popupView.callback = callback;
            return popupView;
        }

        /** A loading panel with the given title. */
        public LoadingPopupView asLoading(String title) {
            return (LoadingPopupView) asCustom(new LoadingPopupView(context, title));
        }

        public Builder autoFocusEditText(boolean value) {
            autoFocusEditText = value;
            return this;
        }

        public Builder autoOpenSoftInput(Boolean value) {
            autoOpenSoftInput = value;
            return this;
        }

        public Builder dismissOnBackPressed(Boolean value) {
            dismissOnBackPressed = value;
            return this;
        }

        public Builder dismissOnTouchOutside(Boolean value) {
            dismissOnTouchOutside = value;
            return this;
        }

        /** The backdrop is not blurred here. */
        public Builder hasBlurBg(boolean value) {
            return this;
        }

        public Builder hasShadowBg(Boolean value) {
            hasShadowBg = value;
            return this;
        }

        /** No effect here. */
        public Builder isDestroyOnDismiss(boolean value) {
            return this;
        }

        /** No effect here. */
        public Builder isViewMode(boolean value) {
            return this;
        }

        public Builder setPopupCallback(SimpleListener callback) {
            this.callback = callback;
            return this;
        }
    }
}
