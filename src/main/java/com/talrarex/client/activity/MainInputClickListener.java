/*
 * Answers the share-code input dialog. Confirming upper-cases the entry, so "ab12" becomes "AB12",
 * before connectByInput. Cancelling in mode 1 disconnects, clears the share code and hides the
 * loading popup; other modes do nothing.
 */
package com.talrarex.client.activity;

import com.talrarex.client.view.dialog.MainInputDialog;

class MainInputClickListener implements MainInputDialog.OnClickBottomListener {
    final int mode;
    final ScreenMainActivity activity;
    MainInputClickListener(ScreenMainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }
    @Override
    public void onPositiveClick(String content) {
        String code = content.toUpperCase();
        activity.connectByInput(code);
    }

    @Override
    public void onNegativeClick() {
        if (mode == 1) {
            activity.disconnect(true);
            activity.shareCode = "";
            activity.hideLoadingPopup();
        }
    }

}
