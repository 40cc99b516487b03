/*
 * One callback taking the image viewer popup and a position index.
 */
package com.lxj.xpopup.listener;

import com.lxj.xpopup.core.ImageViewerPopupView;

public interface OnSrcViewUpdateListener {

    void onSrcViewUpdate(ImageViewerPopupView popupView, int position);
}
