// Stand-in for Glide's RequestManager (com.bumptech.glide.RequestManager): load(String) loads a URL or path,
// load(File) a file.
package com.bumptech.glide;

import android.content.Context;

import java.io.File;

public class RequestManager {
    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String model) {
        return new RequestBuilder(this, model);
    }

    public RequestBuilder load(File file) {
        return new RequestBuilder(this, file);
    }
}
