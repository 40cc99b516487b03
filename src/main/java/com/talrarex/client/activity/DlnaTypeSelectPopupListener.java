/*
 * Popup callback for the DLNA type selection screen; both overrides only defer to SimpleCallback,
 * so showing or dismissing adds no behaviour of its own.
 */
package com.talrarex.client.activity;

import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.core.BasePopupView;

class DlnaTypeSelectPopupListener extends SimpleCallback {
    DlnaTypeSelectPopupListener(DlnaTypeSelectActivity activity) {

    }
    @Override
    public void onDismiss(BasePopupView basePopupView) {
        super.onDismiss(basePopupView);
    }

    @Override
    public void onShow(BasePopupView basePopupView) {
        super.onShow(basePopupView);
    }
}
