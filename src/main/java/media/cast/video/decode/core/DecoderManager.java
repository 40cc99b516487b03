package media.cast.video.decode.core;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the video decoders by name, so the network thread that reads the stream finds the decoder
 * the screen created.
 */
public class DecoderManager {
    private static final DecoderManager INSTANCE = new DecoderManager();
    private final Map<String, VideoDecoder> decoders = new HashMap<>();

    public static DecoderManager getInstance() {
        return INSTANCE;
    }

    public synchronized VideoDecoder createDecoder(String id, int width, int height, Surface surface) {
        releaseDecoder(id);
        VideoDecoder decoder = new VideoDecoder(width, height, surface);
        decoders.put(id, decoder);
        return decoder;
    }

    public synchronized VideoDecoder getDecoder(String id) {
        return decoders.get(id);
    }

    public synchronized void releaseDecoder(String id) {
        VideoDecoder decoder = decoders.remove(id);
        if (decoder != null) {
            decoder.release();
        }
    }
}
