package com.gardelia.dlna.activity;

import com.talrarex.client.base.BaseActivity;

/**
 * Base of the DLNA screens (BaseActivity registers them with the EventBus, so "DlnaPlayStop"
 * reaches them).
 */
public abstract class BaseDlnaActivity extends BaseActivity {
    /**
     * Set when the receiver has already stopped playback, so the screen sends no Stop of its own.
     */
    protected boolean playStopped = false;

    @Override
    protected int getFragmentContentId() {
        return 0;
    }
}
