package com.talrarex.client.activity;

/**
 * Wraps hideLoadingPopup so it can be posted or scheduled as a Runnable.
 */
class HideLoadingRunnable2 implements Runnable {
    final ScreenMainActivity activity;
    HideLoadingRunnable2(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.hideLoadingPopup();
    }
}
