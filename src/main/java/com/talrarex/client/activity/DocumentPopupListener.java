/*
 * Ties a document-screen timeout to a popup's lifetime. Showing the popup starts the timeout
 * through DocumentContentActivity.startTimeout, and dismissing it cancels the timeout, each after
 * the SimpleCallback default runs.
 */
package com.talrarex.client.activity;

import com.lxj.xpopup.interfaces.SimpleCallback;
import com.lxj.xpopup.core.BasePopupView;

class DocumentPopupListener extends SimpleCallback {

    final DocumentContentActivity activity;
    DocumentPopupListener(DocumentContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(BasePopupView basePopupView) {

        super.onDismiss(basePopupView);
        DocumentContentActivity.cancelTimeout(activity);
    }

    @Override
    public void onShow(BasePopupView basePopupView) {
        super.onShow(basePopupView);
        DocumentContentActivity.startTimeout(activity);
    }
}
