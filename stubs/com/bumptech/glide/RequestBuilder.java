// Stand-in for Glide's RequestBuilder (com.bumptech.glide.RequestBuilder): into(view) shows the placeholder, then
// decodes the model (an http(s) URL, a local path or File; a video file gives a frame) on a worker thread, scaled
// down to the view, and sets the bitmap, or the error drawable, unless a later load into the same view replaced it.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each load decodes on one of two daemon threads into a 16 MB memory cache only; unlike Glide,
 * nothing is written to disk and the view's size is not awaited.
 */
public class RequestBuilder {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "glide-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The load each view waits for; a newer load into a recycled view replaces the older one. */
    private static final Map<ImageView, RequestBuilder> TARGETS = new WeakHashMap<>();

    private final RequestManager manager;
    private final Object model;
    private int placeholder;
    private int error;
    private boolean centerCrop;
    private RequestListener listener;

    RequestBuilder(RequestManager manager, Object model) {
        this.manager = manager;
        this.model = model;
    }

    public RequestBuilder placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    public RequestBuilder error(int resId) {
        error = resId;
        return this;
    }

    /**
     * The strategy is ignored here, whereas Glide would also cache on disk.
     */
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    /** The full image is decoded at view size anyway. */
    public RequestBuilder thumbnail(float sizeMultiplier) {
        return this;
    }

    /**
     * Sets only the view's scale type, while Glide crops the bitmap itself.
     */
    public RequestBuilder centerCrop() {
        centerCrop = true;
        return this;
    }

    public RequestBuilder listener(RequestListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder into(ImageView view) {
        TARGETS.put(view, this);
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (placeholder != 0) view.setImageResource(placeholder);
        // Glide waits for layout to learn the size; here a 0×0 view still decodes for 1024 px, the
        // floor on the longer side.
        int size = Math.max(Math.max(view.getWidth(), view.getHeight()), 1024);
        String key = model + "@" + size;
        EXECUTOR.execute(() -> {
            Bitmap bitmap = CACHE.get(key);
            Exception failure = null;
            if (bitmap == null) {
                try {
                    bitmap = decode(size);
                    CACHE.put(key, bitmap);
                } catch (Exception e) {
                    failure = e;
                }
            }
            Bitmap result = bitmap;
            Exception cause = failure;
            MAIN.post(() -> deliver(view, result, cause));
        });
        return this;
    }

    private void deliver(ImageView view, Bitmap bitmap, Exception failure) {
        // Glide cancels the older request when a view is reused; here it keeps running and only
        // its result is dropped.
        if (TARGETS.get(view) != this) return;
        TARGETS.remove(view);
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(manager.context.getResources(), bitmap);
            if (listener == null || !listener.onResourceReady(drawable, model)) view.setImageDrawable(drawable);
        } else if (listener == null || !listener.onLoadFailed(failure, model)) {
            if (error != 0) view.setImageResource(error);
        }
    }

    private Bitmap decode(int size) throws IOException {
        String text = model instanceof File ? ((File) model).getPath() : String.valueOf(model);
        boolean remote = text.startsWith("http://") || text.startsWith("https://");
        if (text.startsWith("file://")) text = text.substring("file://".length());
        if (!remote && !new File(text).isFile()) throw new IOException("no such file: " + text);
        byte[] data = remote ? download(text) : Files.readAllBytes(new File(text).toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null && !remote) bitmap = videoFrame(text);
        if (bitmap == null) throw new IOException("cannot decode " + text);
        return bitmap;
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int sampleSize(BitmapFactory.Options options, int size) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size || options.outHeight / (sample * 2) >= size) sample *= 2;
        return sample;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
