/*
 * A background task that walks the owner's list of video entry maps. For each entry it builds a
 * full-screen video thumbnail from the value, used as a file path, and hands the bitmap, together
 * with the key, to b's two calls.
 */
package app.dlna;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.constraintlayout.motion.widget.b;

import java.util.Map;
import java.util.Set;

class ThumbnailSaver implements Runnable {
    final DlnaManager owner;

    ThumbnailSaver(final DlnaManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (int i = 0; i < owner.videoEntries.size(); ++i) {
            final Set<Map.Entry<String, String>> entrySet = owner.videoEntries.get(i).entrySet();
            if (entrySet != null) {
                for (final Map.Entry<String, String> entry : entrySet) {
                    final Object key = entry.getKey();
                    final Object value = entry.getValue();
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(value.toString(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    final String path = b.thumbnailPath(key.toString());
                    // Any exception while handing one entry's thumbnail to b is printed and
                    // skipped, so the loop still reaches the remaining entries.
                    try {
                        b.saveJpeg(bitmap, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
