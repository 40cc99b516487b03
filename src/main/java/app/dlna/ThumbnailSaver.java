package app.dlna;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.constraintlayout.motion.widget.b;

import java.util.Map;
import java.util.Set;

/**
 * Saves a thumbnail for each video path found in the owner's videoEntries maps.
 */
class ThumbnailSaver implements Runnable {
    final DlnaManager owner;

    ThumbnailSaver(final DlnaManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (int i = 0; i < owner.videoEntries.size(); ++i) {
            // Every element of videoEntries must be a Map, or this cast throws ClassCastException.
            final Set<Map.Entry> entrySet = (Set<Map.Entry>) ((Map) owner.videoEntries.get(i)).entrySet();
            if (entrySet != null) {
                for (final Map.Entry entry : entrySet) {
                    final Object key = entry.getKey();
                    final Object value = entry.getValue();
                    // The entry value's string is used as the video path, and the key's string is
                    // used to derive the save path.
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(value.toString(), 2);
                    value.toString();
                    final String path = b.thumbnailPath(key.toString());
                    // A failed save is printed and the loop goes on with the next entry.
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
