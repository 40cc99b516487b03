package com.gardelia.dlna.activity.photo;

import android.graphics.drawable.Drawable;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.request.RequestListener;

/**
 * Logs how loading the shown image into the viewer ended; Glide then shows it as usual.
 */
class ImageLoadListener implements RequestListener {
    final ImageShowActivity activity;

    ImageLoadListener(ImageShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLoadFailed(Exception e, Object model) {
        LogUtils.d("ImageShowActivity", "image load failed " + model + " " + e);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model) {
        return false;
    }
}
