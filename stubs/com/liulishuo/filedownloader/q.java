// Stand-in for FileDownloader's entry point (com.liulishuo.filedownloader.q = FileDownloader): b() = getImpl,
// a(url) = create a download task.
package com.liulishuo.filedownloader;

public class q {
    private static final q INSTANCE = new q();

    public static q b() {
        return INSTANCE;
    }

    public a a(String url) {
        return new c(url);
    }
}
