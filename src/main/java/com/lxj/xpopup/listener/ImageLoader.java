package com.lxj.xpopup.listener;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.photoview.PhotoView;

import java.io.File;

/**
 * 图片加载器
 */
public interface ImageLoader {
    /**
     * 加载图片
     */
    void loadImage(Object uri, PhotoView imageView, ImageView bgImageView);

    /**
     * 获取已经缓存过的图片缓存文件
     */
    File getCachedFile(Context context, Object uri);

    /**
     * 创建图片View
     */
    View createView(int position, Object uri, ImageViewerPopupView popupView, PhotoView parent, ProgressBar progressBar);
}
