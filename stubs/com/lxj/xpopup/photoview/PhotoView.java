// Stand-in for XPopup's PhotoView (com.lxj.xpopup.photoview.PhotoView): only named by the project's unused
// ImageLoader interface.
package com.lxj.xpopup.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
