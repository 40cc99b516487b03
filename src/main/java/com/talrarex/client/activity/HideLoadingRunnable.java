/*
 * Wraps DocumentContentActivity.hideLoadingPopup in a Runnable so that the call can be posted or
 * delayed.
 */
package com.talrarex.client.activity;

class HideLoadingRunnable implements Runnable {
    private final DocumentContentActivity activity;
    HideLoadingRunnable(DocumentContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideLoadingPopup();
    }
}
