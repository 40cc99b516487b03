package com.talrarex.client.activity;

import com.talrarex.client.R;
import com.talrarex.client.ota.AppUpdateManager;
import com.talrarex.client.view.toast.ToastCustom;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Each value must be a Boolean, or the cast in onNext throws. False only shows a toast. The
 * startup steps run in onComplete either way, and also when the stream ends with an error.
 */
class UpdateCheckObserver implements Observer {
    final ScreenMainActivity activity;
    UpdateCheckObserver(ScreenMainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object granted) {
        if(!((boolean) granted)){
            ToastCustom.showToast(activity,activity.getResources().getString(R.string.settings_wifi_is_unavailable));
        }
    }

    @Override
    public void onError(Throwable e) {
        onComplete();
    }

    /**
     * Also run from onError, so the startup steps follow the stream's end either way.
     */
    @Override
    public void onComplete() {

        ScreenMainActivity.showConnectScreen(activity);
        ScreenMainActivity.resetCastStatus(activity);
        AppUpdateManager.getInstance().checkAPKRemove();
        AppUpdateManager.getInstance().checkUpdate(activity);
        // The tip flag is cleared here. The download error path sets it back to true.
        AppUpdateManager.getInstance().setShowTip(false);
    }
}
