// Stand-in for Glide's DiskCacheStrategy (com.bumptech.glide.load.engine.i): the one constant the app passes; the
// stand-in keeps decoded bitmaps in memory only.
package com.bumptech.glide.load.engine;

public class i {
    public static final i a = new i();
}
