/*
 * Handles a dialog dismissal by doing nothing; the AVActivity argument is not stored.
 */
package com.gardelia.dlna.activity;

import android.content.DialogInterface;

class AvDismissListener implements DialogInterface.OnDismissListener {
    AvDismissListener(AVActivity activity) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
