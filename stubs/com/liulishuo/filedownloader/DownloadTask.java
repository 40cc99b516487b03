// Stand-in for FileDownloader's DownloadTask (com.liulishuo.filedownloader.DownloadTask): start() starts a thread that
// GETs the URL with OkHttp into "<path>.temp" (resuming it with a Range header when it exists) and renames it to the
// path when done; pause() pauses (the run has ended when it returns), reuse() makes a finished task reusable.
// pending/connected/progress/blockComplete/completed, paused and error go to the listener on the main thread.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Unlike FileDownloader, there is no download service, retry or multi-connection download: each
 * start() runs one OkHttp request on its own thread. A start() on a running task neither restarts
 * it nor calls warn.
 */
public class DownloadTask implements BaseDownloadTask {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String path;
    private FileDownloadListener listener;
    private boolean running;
    private volatile boolean pauseRequested;
    private volatile okhttp3.Call call;
    private Thread worker;

    DownloadTask(String url) {
        this.url = url;
    }

    @Override
    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public BaseDownloadTask addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    /** The request is cancelled and the download thread has stopped (reporting paused) when this returns. */
    @Override
    public boolean pause() {
        Thread thread;
        synchronized (this) {
            if (!running) return false;
            pauseRequested = true;
            thread = worker;
        }
        okhttp3.Call current = call;
        if (current != null) current.cancel();
        try {
            // Waits on the calling thread, often the main one, until the worker has ended, where
            // FileDownloader's pause returns without waiting.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** A task that is not running may be started again. */
    @Override
    public synchronized boolean reuse() {
        return !running;
    }

    @Override
    public synchronized int start() {
        pauseRequested = false;
        if (!running) {
            running = true;
            File temp = new File(path + ".temp");
            int soFar = (int) (temp.exists() ? temp.length() : 0);
            deliver(l -> l.pending(this, soFar, 0));
            worker = new Thread(this::download, "FileDownloader " + url);
            worker.start();
        }
        return (url + path).hashCode();
    }

    private interface Call {
        void on(FileDownloadListener listener);
    }

    private void deliver(Call call) {
        main.post(() -> {
            if (listener != null) call.on(listener);
        });
    }

    /** Ends the run; false when a start() called the pause off first. */
    private synchronized boolean stop(boolean forPause) {
        if (forPause && !pauseRequested) return false;
        running = false;
        return true;
    }

    private void download() {
        File target = new File(path);
        File temp = new File(path + ".temp");
        try {
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            long soFar = temp.exists() ? temp.length() : 0;
            Request.Builder request = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            if (soFar > 0) request.header("Range", "bytes=" + soFar + "-");
            call = CLIENT.newCall(request.build());
            if (pauseRequested) call.cancel();
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                boolean isContinue = response.code() == 206;
                if (!isContinue) soFar = 0;
                ResponseBody body = response.body();
                long length = body.contentLength();
                final long total = length < 0 ? -1 : soFar + length;
                final long start = soFar;
                String etag = response.header("ETag");
                deliver(l -> l.connected(this, etag, isContinue, (int) start, (int) total));
                long lastReport = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp, isContinue)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        soFar += n;
                        final long done = soFar;
                        if (pauseRequested && stop(true)) {
                            deliver(l -> l.paused(this, (int) done, (int) total));
                            return;
                        }
                        long now = SystemClock.uptimeMillis();
                        if (now - lastReport >= 100) {
                            lastReport = now;
                            deliver(l -> l.progress(this, (int) done, (int) total));
                        }
                    }
                }
                final long done = soFar;
                deliver(l -> l.progress(this, (int) done, (int) (total < 0 ? done : total)));
            }
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) throw new IOException("cannot rename " + temp + " to " + target);
            stop(false);
            deliver(l -> l.blockComplete(this));
            deliver(l -> l.completed(this));
        } catch (Throwable e) {
            if (pauseRequested && stop(true)) {
                final long done = temp.length();
                deliver(l -> l.paused(this, (int) done, -1));
                return;
            }
            stop(false);
            deliver(l -> l.error(this, e));
        }
    }
}
