/*
 * Captures device playback audio (media, game and unknown usages) through a MediaProjection,
 * encodes it to AAC with MediaCodec and hands each encoded buffer to a listener. startEncoding
 * starts the codec, posts the drain loop onto its own handler thread and starts a record thread.
 * The record thread reads PCM chunks, queues each one into the codec through feedInput, then calls
 * signalDrain, which counts a pending signal under syncLock and wakes the drain loop. The drain
 * loop spends one signal per output dequeue and delivers while holding codecLock, which
 * stopEncoding also takes before releasing the codec. The volatile running flag gates every loop.
 */
package com.talrarex.client.stream;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class AudioEncoder {
    private MediaProjection mediaProjection;
    private AudioPlaybackCaptureConfiguration captureConfig;
    private Handler handler;
    private HandlerThread handlerThread;
    private MediaCodec encoder;
    private OnAudioEncodeListener listener;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Guards pendingSignals and is the monitor that the drain loop waits on.
     */
    protected final Object syncLock = new Object();
    /**
     * Drain requests not yet consumed; one is added per queued input chunk.
     */
    private int pendingSignals;
    /**
     * When true, the drain loop still dequeues and releases output but does not deliver it.
     */
    private boolean muted;

    /**
     * If no AAC encoder is listed, or creation throws IOException, encoder stays null and
     * startEncoding cannot start it. The search only decides whether a codec is created;
     * createEncoderByType then picks one by MIME type.
     */
    public AudioEncoder(MediaProjection mediaProjection, OnAudioEncodeListener listener) {
        this.listener = listener;
        this.mediaProjection = mediaProjection;
        AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
        builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        captureConfig = builder.build();

        MediaCodecInfo mediaCodecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        // Stop at the first encoder that supports AAC
        searchCodecs:
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                LogUtils.e("MediaAudioEncoder", "supportedType:" + codecInfo.getName() + ",MIME=" + types[j]);
                if (types[j].equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    mediaCodecInfo = codecInfo;
                    break searchCodecs;
                }
            }
        }
        if (mediaCodecInfo == null) {
            LogUtils.e("MediaAudioEncoder", "Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_AUDIO_AAC);
        } else {
            LogUtils.e("MediaAudioEncoder", "selected codec: " + mediaCodecInfo.getName());
            try {
                // 48000 Hz stereo AAC LC at 64000 bit/s, matching the 16-bit stereo 48000 Hz
                // capture set up in AudioRecordThread.
                MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                //AAC对应的通道描述
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);

                LogUtils.e("MediaAudioEncoder", "format: " + audioFormat);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted once per startEncoding; it occupies the handler thread until the drain loop ends.
     */
    private Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            drainOutput(AudioEncoder.this);
        }
    };

    /** Guards encoder access between draining and stopping. */
    private ReentrantLock codecLock = new ReentrantLock();

    /**
     * Clears signals queued before the loop started, then repeats: take one signal, or wait if
     * there is none. For example, three chunks written give pendingSignals 3 and therefore three
     * dequeue attempts.
     */
    static void drainOutput(AudioEncoder enc) {
        synchronized (enc.syncLock) {
            enc.pendingSignals = 0;
            enc.syncLock.notify();
        }
        while (enc.running) {
            boolean hasWork = false;
            synchronized (enc.syncLock) {
                hasWork = enc.pendingSignals > 0;
                if (hasWork) {
                    enc.pendingSignals--;
                }
            }
            if (!hasWork) {
                synchronized (enc.syncLock) {
                    try {
                        // running is read under the lock that stopEncoding clears it under, so its
                        // notify cannot come between this check and the wait.
                        if (enc.running) {
                            enc.syncLock.wait();  // wait for more signals.
                        }
                        // After waking, the loop re-checks running and the signal count.
                        continue;
                    } catch (InterruptedException ie) {
                        // An interrupt ends the drain loop.
                        break;
                    }
                }
            }

            // The single shared BufferInfo is refilled by every dequeue call.
            MediaCodec.BufferInfo info = enc.bufferInfo;
            // The lock covers the dequeue, the listener call and the release, so stopEncoding
            // cannot stop or release the codec in the middle of a delivery.
            enc.codecLock.lock();
            // One output buffer per signal; signalDrain() is called after each input write
            if (enc.encoder == null) {
                // A null encoder means stopEncoding has already released it.
                enc.codecLock.unlock();
                break;
            }
            // Waits up to 1000 microseconds; a negative result still uses up the signal without
            // producing output.
            int id = enc.encoder.dequeueOutputBuffer(info, 1000);
            if (id >= 0) {
                ByteBuffer outputBuffer = enc.encoder.getOutputBuffer(id);
                // listener may already have been cleared by stopEncoding.
                if (enc.listener != null && !enc.muted) {
                    enc.listener.onAudioEncode(outputBuffer, info);
                }
                enc.encoder.releaseOutputBuffer(id, false);
            }
            enc.codecLock.unlock();
        }
    }

    /**
     * Retries every 10 ms until a free input buffer turns up or running clears, then copies
     * byteBuffer in. A size of 0 or less queues an empty end-of-stream buffer. put throws if
     * byteBuffer holds more than the input buffer can take.
     */
    protected void feedInput(ByteBuffer byteBuffer, int size, long pts) {
        if (!running) {
            return;
        }
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        while (running) {
            int inputBufferIndex = encoder.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(byteBuffer);
                if (size <= 0) {
                    running = true;
                    LogUtils.e("MediaAudioEncoder", "send BUFFER_FLAG_END_OF_STREAM");
                    encoder.queueInputBuffer(inputBufferIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    // pts is in microseconds, as the caller computes it.
                    encoder.queueInputBuffer(inputBufferIndex, 0, size, pts, 0);
                }
                break;
            }
        }
    }

    /** Thread that records the captured playback audio and feeds the encoder. */
    private AudioRecordThread recordThread = null;

    private class AudioRecordThread extends Thread {
        @Override
        public void run() {
            try {
                // Urgent audio priority keeps capture reads from falling behind playback.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                int audioCaptureBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                // A minimum above 25600 is rounded up past the next multiple of 1024 and then
                // doubled; for example, 30000 gives 30000/1024 = 29, +1 = 30, 30*1024 = 30720, *2
                // = 61440. Anything smaller uses 25600.
                if (25600 < audioCaptureBufferSize) {
                    audioCaptureBufferSize = (audioCaptureBufferSize / 1024 + 1) * 1024 * 2;
                } else {
                    audioCaptureBufferSize = 25600;
                }
                try {
                    // Playback capture needs API 29, so on older versions, or when the builder
                    // throws, audioRecord is null and the thread returns without recording.
                    audioRecord = (Build.VERSION.SDK_INT >= 29 ? new AudioRecord.Builder()
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(48000)
                                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                            .setBufferSizeInBytes(audioCaptureBufferSize)
                            .setAudioPlaybackCaptureConfig(captureConfig).build() : null);
                } catch (Exception e) {
                    audioRecord = null;
                }
                if (audioRecord == null) {
                    LogUtils.e("MediaAudioEncoder", "failed to initialize AudioRecord");
                    return;
                }

                try {
                    // If stopEncoding ran before this point, nothing is recorded, but the outer
                    // finally still releases the recorder.
                    if (running) {
                        LogUtils.e("MediaAudioEncoder", "AudioThread:start audio recording");
                        // read(ByteBuffer, int) needs a direct buffer; 1024 bytes of 16-bit stereo
                        // is 256 frames, about 5.3 ms at 48 kHz.
                        final ByteBuffer buf = ByteBuffer.allocateDirect(1024);
                        int readBytes;
                        audioRecord.startRecording();

                        try {
                            while (running) {
                                // read captured playback audio
                                buf.clear();
                                readBytes = audioRecord.read(buf, 1024);
                                if (readBytes > 0) {
                                    // set audio data to encoder
                                    buf.position(readBytes);
                                    buf.flip();
                                    feedInput(buf, readBytes, System.nanoTime() / 1000);
                                    // One signal per queued chunk lets the drain loop try one
                                    // output buffer for it.
                                    signalDrain();
                                }
                            }
                            signalDrain();
                        } finally {
                            // The recorder is stopped even when feedInput throws.
                            audioRecord.stop();
                        }
                    }
                } finally {
                    //release and finish
                    audioRecord.release();
                }
            } catch (Exception e) {
                // Any failure is only logged, and the thread then ends.
                LogUtils.e("MediaAudioEncoder", "AudioThread#run -- " + e.getMessage());
            }
        }
    }

    /**
     * Returns false without counting once running is cleared, so no signal is left behind after
     * stop.
     */
    public boolean signalDrain() {
        synchronized (syncLock) {
            if (!running) {
                return false;
            }
            pendingSignals++;
            syncLock.notifyAll();
            return true;
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    private AudioRecord audioRecord;
    /**
     * Read without a lock by the record thread and feedInput, and written under syncLock in
     * stopEncoding.
     */
    private volatile boolean running;

    /**
     * Needs a configured encoder from the constructor. running is set before the drain is posted
     * and the record thread started, so both loops see it as true. A new HandlerThread is created
     * on each call.
     */
    public void startEncoding() {
        handlerThread = new HandlerThread("AudioEncode");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        bufferInfo = new MediaCodec.BufferInfo();
        encoder.start();
        running = true;
        handler.post(drainRunnable);
        if (recordThread == null) {
            recordThread = new AudioRecordThread();
            recordThread.start();
        }
    }

    public void stopEncoding() {
        try {
            // Clearing running first ends the record and drain loops; the notify wakes a drain
            // waiting for signals. Clearing listener stops delivery of output still in flight.
            synchronized (syncLock) {
                running = false;
                syncLock.notifyAll();
            }
            listener = null;
            handler.removeCallbacks(null);
            // quit drops messages that have not run yet; a drain loop already running leaves once
            // it sees running cleared or encoder null.
            handlerThread.quit();
            // Waits for any dequeue or delivery in progress before stopping the codec; setting
            // encoder to null then makes the drain loop exit.
            codecLock.lock();
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
            codecLock.unlock();

            // A later startEncoding creates a new record thread; the old one ends once it sees
            // running cleared.
            recordThread = null;
        } catch (Exception e) {
            LogUtils.e("MediaAudioEncoder", "stop:" + e);
        }
    }
}
