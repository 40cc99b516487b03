/*
 * Wraps ScreenMainActivity.hideLoadingPopup in a Runnable so the hide can be passed wherever a
 * Runnable is expected.
 */
package com.talrarex.client.activity;

class HideMainLoadingRunnable implements Runnable {
    final ScreenMainActivity activity;
    HideMainLoadingRunnable(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.hideLoadingPopup();
    }
}
