// Stand-in for Glide's RequestListener (com.bumptech.glide.request.RequestListener): told when a load into a view ends.
// Returning true means the listener handled it and the view is left as it is.
package com.bumptech.glide.request;

import android.graphics.drawable.Drawable;

public interface RequestListener {
    boolean onLoadFailed(Exception e, Object model);

    boolean onResourceReady(Drawable resource, Object model);
}
