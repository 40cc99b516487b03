// Stand-in for Glide's entry point (com.bumptech.glide.b = Glide): n(context) = with(context).
package com.bumptech.glide;

import android.content.Context;

public class b {
    public static RequestManager n(Context context) {
        return new RequestManager(context);
    }
}
