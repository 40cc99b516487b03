// Stand-in for Glide's RequestManager (com.bumptech.glide.RequestManager): n(String) loads a URL or path,
// m(File) a file.
package com.bumptech.glide;

import android.content.Context;

import java.io.File;

public class RequestManager {
    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public f_2 n(String model) {
        return new f_2(this, model);
    }

    public f_2 m(File file) {
        return new f_2(this, file);
    }
}
