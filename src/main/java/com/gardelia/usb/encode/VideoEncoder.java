/*
 * Encodes video frames drawn onto the codec's input surface and passes each encoded buffer to a
 * listener. Calls must go in this order: the constructor obtains the codec, getInputSurface makes
 * the surface, startEncoding starts the codec and posts the drain loop to a HandlerThread, and
 * stop ends it. The drain loop polls for output with a 100 ms timeout, hands each buffer to the
 * listener unless muted, logs the size reported on a format change and sleeps 10 ms between polls.
 * codecLock keeps stop from releasing the codec mid-iteration.
 */
package com.gardelia.usb.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.mediacodec.VideoMediaCodec;
import com.gardelia.usb.video.OnVideoEncodeListener;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VideoEncoder  {

    /**
     * May be null if the codec could not be made; each method that uses it checks for that first.
     */
    private MediaCodec codec;
    private VideoConfiguration configuration;
    private boolean muted;
    private OnVideoEncodeListener listener;


    private HandlerThread encodeThread;
    /**
     * Volatile so the drain thread sees stop clear it.
     */
    private volatile boolean running;
    private Handler handler;

    private MediaCodec.BufferInfo bufferInfo;

    private ReentrantLock codecLock = new ReentrantLock();

    public VideoEncoder(VideoConfiguration videoConfiguration) {
        this.configuration = videoConfiguration;
        codec = VideoMediaCodec.getVideoMediaCodec(videoConfiguration);

    }

    /**
     * The surface must be created after configure and before startEncoding calls codec.start(). Returns
     * null if the codec could not be made.
     */
    public Surface getInputSurface() {
        Surface surface = null;
        if (codec != null) {
            surface = codec.createInputSurface();
        }
        return surface;
    }

    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drain(VideoEncoder.this);
        }
    };


    /**
     * codecLock is held for each whole iteration, the 10 ms sleep included, so stop waits for at
     * most one poll and one sleep.
     */
    static void drain(VideoEncoder encoder) {
        for (; encoder.running; ) {
            encoder.codecLock.lock();
            if (encoder.codec == null) {
                encoder.codecLock.unlock();
                break;
            }
            // 100_000 microseconds is 100 ms.
            final int outputBufferIndex = encoder.codec.dequeueOutputBuffer(encoder.bufferInfo, 100_000);
            if (outputBufferIndex >= 0) {

                final ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(outputBufferIndex);

                final OnVideoEncodeListener listener = encoder.listener;
                if (null != listener) {
                    if (!encoder.muted)
                        listener.onVideoEncode(outputBuffer, encoder.bufferInfo);
                }
                encoder.codec.releaseOutputBuffer(outputBufferIndex, false);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //获取输出格式
                MediaFormat format = encoder.codec.getOutputFormat();

                // Crop bounds are inclusive, hence the +1 below: left 0 and right 1279 give a
                // width of 1280; without all four keys the plain width and height are used. The
                // result is only logged.
                boolean crop = format.containsKey("crop-right") &&
                        format.containsKey("crop-left") &&
                        format.containsKey("crop-bottom") &&
                        format.containsKey("crop-top");

                int width = crop ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1 :
                        format.getInteger(MediaFormat.KEY_WIDTH);

                int height = crop ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1 :
                        format.getInteger(MediaFormat.KEY_HEIGHT);

                Log.d("Format", "width = " + width);
                Log.d("Format", "height = " + height);

            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            encoder.codecLock.unlock();
        }
    }

    //=========================================local notify========================================
    public void notifyRestart() {
        // Read once into a local, so a setListener(null) from another thread between the check and
        // the call cannot cause a null dereference.
        final OnVideoEncodeListener listener = this.listener;
        if (null != listener) {
            listener.onRestart();
        }
    }

    //=========================================configure========================================
    public void setListener(final OnVideoEncodeListener listener) {
        this.listener = listener;
    }

    public void setMuted(final boolean muted) {
        this.muted = muted;
    }

    /**
     * The argument is in units of 1024 bits per second: 2000 becomes 2,048,000 bps, applied to the
     * running codec.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setBitrate(final int bitrate) {
        if (codec == null) return;
        final Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate * 1024);
        codec.setParameters(params);
    }

    public void startEncoding() {
        // Without a codec no thread is started, and nothing is reported to the caller.
        if (codec == null) return;

        encodeThread = new HandlerThread("LFEncode");
        encodeThread.start();
        handler = new Handler(encodeThread.getLooper());
        bufferInfo = new MediaCodec.BufferInfo();
        codec.start();
        // Set before posting so the drain loop does not exit immediately
        running = true;
        // Runnableをハンドラキューに追加する
        handler.post(drainTask);

    }

    public void stop() {
        //停止所有线程
        try {
            // The drain loop ends after its current iteration.
            running = false;
            handler.removeCallbacks(null);
            //释放编码线程
            encodeThread.quit();

            // Waits for the drain iteration in progress, including its sleep, to release the
            // codec.
            codecLock.lock();

            if (codec != null) {
                //停止编码
                codec.signalEndOfInputStream();
                codec.stop();
                codec.release();
                codec = null;
            }
            codecLock.unlock();
        } catch (Exception e) {
            Log.e("ScreenRecordEncoder", "92" + e.toString());
            // Releases the lock if the failure came after it was taken.
            if (codecLock.isHeldByCurrentThread()) {
                codecLock.unlock();
            }
        }

    }


}
