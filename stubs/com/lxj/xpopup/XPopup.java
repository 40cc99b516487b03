// Stand-in for XPopup's entry point (com.lxj.xpopup.XPopup): its Builder collects the popup settings and hands them
// to the popup view (asCustom / asLoading). The one-letter names are the obfuscated ones the app calls.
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

        /** asCustom: the popup takes this builder's settings; the caller then calls show(). */
        public BasePopupView a(BasePopupView popupView) {
            popupView.dismissOnBackPressed = dismissOnBackPressed;
            popupView.dismissOnTouchOutside = dismissOnTouchOutside;
            popupView.hasShadowBg = hasShadowBg;
            popupView.autoFocusEditText = autoFocusEditText;
            popupView.autoOpenSoftInput = autoOpenSoftInput;
            popupView.callback = callback;
            return popupView;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            return a(popupView);
        }

        /** asLoading: a loading panel with the given title. */
        public LoadingPopupView b(String title) {
            return (LoadingPopupView) a(new LoadingPopupView(context, title));
        }

        public LoadingPopupView asLoading(String title) {
            return b(title);
        }

        /** autoFocusEditText */
        public Builder c(boolean value) {
            autoFocusEditText = value;
            return this;
        }

        /** autoOpenSoftInput */
        public Builder d(Boolean value) {
            autoOpenSoftInput = value;
            return this;
        }

        /** dismissOnBackPressed */
        public Builder e(Boolean value) {
            dismissOnBackPressed = value;
            return this;
        }

        /** dismissOnTouchOutside */
        public Builder f(Boolean value) {
            dismissOnTouchOutside = value;
            return this;
        }

        /** cosmetic (blur / navigation bar): no effect here */
        public Builder g(boolean value) {
            return this;
        }

        /** hasShadowBg */
        public Builder h(Boolean value) {
            hasShadowBg = value;
            return this;
        }

        /** isDestroyOnDismiss: no effect here */
        public Builder i(boolean value) {
            return this;
        }

        /** isViewMode: no effect here */
        public Builder j(boolean value) {
            return this;
        }

        /** setPopupCallback */
        public Builder k(SimpleListener callback) {
            this.callback = callback;
            return this;
        }

        public Builder setPopupCallback(SimpleListener callback) {
            return k(callback);
        }
    }
}
