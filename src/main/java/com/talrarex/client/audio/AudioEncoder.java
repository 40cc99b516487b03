/*
 * The constructor only configures the codec; start launches the drain loop on a handler thread and
 * then the record thread, and stop tears both down. The two threads share the codec under
 * codecLock, so stop cannot release it mid-call. They also share pendingSignals under syncLock:
 * each chunk fed adds one, and each drain pass takes one. The running flag is the only stop signal
 * both loops check.
 */
package com.talrarex.client.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.stream.OnAudioEncodeListener;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Records the microphone (48 kHz stereo PCM16) and encodes it to AAC-LC at 64 kb/s: the microphone
 * twin of stream.AudioEncoder. A record thread feeds input and counts signals, and a handler thread
 * drains one output buffer per signal to the listener.
 */
public class AudioEncoder {
    private static final String TAG = "MicAudioEncoder";
    private final Object syncLock = new Object();
    private final ReentrantLock codecLock = new ReentrantLock();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private OnAudioEncodeListener listener;
    private MediaCodec encoder;
    private HandlerThread handlerThread;
    private Thread recordThread;
    /**
     * Counts fed chunks not yet matched by a drain pass; it is read and written only inside
     * syncLock.
     */
    private int pendingSignals;
    /**
     * Volatile because the record thread, the drain thread and the caller of stop all read it.
     */
    private volatile boolean running;

    public AudioEncoder(OnAudioEncodeListener listener) {
        this.listener = listener;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            LogUtils.e(TAG, "no AAC encoder: " + e);
            // A null encoder makes start return at once, so an object without an AAC encoder stays
            // silent.
            encoder = null;
        }
    }

    /** Does nothing without an encoder. */
    public void start() {
        if (encoder == null || running) {
            return;
        }
        // The codec starts before running is set and before either thread exists, so no thread
        // touches an unstarted codec.
        encoder.start();
        running = true;
        handlerThread = new HandlerThread("MicAudioEncode");
        handlerThread.start();
        // drainOutput runs as a single posted task that loops until running clears; the looper is
        // only the thread it lives on.
        new Handler(handlerThread.getLooper()).post(this::drainOutput);
        recordThread = new Thread(this::record, "MicAudioRecord");
        recordThread.start();
    }

    /** Clearing running ends both loops; the lock waits for a drain in progress before the codec goes. */
    public void stop() {
        running = false;
        // Dropped before waking the drain thread, so a pass already past its wait sends nothing
        // further.
        listener = null;
        synchronized (syncLock) {
            // Wakes a drain loop blocked in wait, so it sees running false and returns.
            syncLock.notifyAll();
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Taking the lock waits for a feedInput or drainOutput call that holds the codec; once the
        // encoder is null, both return on their next attempt.
        codecLock.lock();
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "stop: " + e);
        } finally {
            codecLock.unlock();
        }
        recordThread = null;
    }

    @SuppressLint("MissingPermission")
    private void record() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int size = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // Example: a minimum of 30000 gives (29 + 1) * 1024 * 2 = 61440 bytes; any minimum up to
        // 25600 gives 25600.
        size = 25600 < size ? (size / 1024 + 1) * 1024 * 2 : 25600;
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            audioRecord.startRecording();
        } catch (Exception e) {
            LogUtils.e(TAG, "failed to initialize AudioRecord: " + e);
            return;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(1024);
        try {
            while (running) {
                buf.clear();
                // 1024 bytes of 16-bit stereo is 256 frames, about 5.3 ms at 48 kHz.
                int read = audioRecord.read(buf, 1024);
                if (read > 0) {
                    // Setting the position and then flipping sets the limit to the bytes read, so
                    // put in feedInput copies only those.
                    buf.position(read);
                    buf.flip();
                    // Timestamps are microseconds from System.nanoTime, taken when the chunk is
                    // fed.
                    feedInput(buf, read, System.nanoTime() / 1000);
                    signalDrain();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "record: " + e);
        } finally {
            // Runs whether the loop ended on running or on an exception, so the recorder is freed
            // once it has started.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private void feedInput(ByteBuffer data, int size, long pts) {
        // Each attempt holds the lock only for one 10 ms dequeue, so stop can take it between
        // attempts; the chunk is dropped if running clears first.
        while (running) {
            codecLock.lock();
            try {
                if (encoder == null) {
                    return;
                }
                int index = encoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    input.put(data);
                    encoder.queueInputBuffer(index, 0, size, pts, 0);
                    return;
                }
            } finally {
                codecLock.unlock();
            }
        }
    }

    private void signalDrain() {
        synchronized (syncLock) {
            pendingSignals++;
            syncLock.notifyAll();
        }
    }

    /** One output buffer per signal, as in stream.AudioEncoder. */
    private void drainOutput() {
        while (running) {
            synchronized (syncLock) {
                if (pendingSignals == 0) {
                    try {
                        syncLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Rechecks running after each wake, so stop's notifyAll ends the loop.
                    continue;
                }
                pendingSignals--;
            }
            codecLock.lock();
            try {
                if (encoder == null) {
                    return;
                }
                // Waits at most 1 ms; when nothing is ready, the signal is used up with no output.
                int id = encoder.dequeueOutputBuffer(bufferInfo, 1000);
                if (id >= 0) {
                    // Read once into a local, so stop clearing the field between the check and the
                    // call does no harm.
                    OnAudioEncodeListener current = listener;
                    if (current != null) {
                        current.onAudioEncode(encoder.getOutputBuffer(id), bufferInfo);
                    }
                    encoder.releaseOutputBuffer(id, false);
                }
            } finally {
                codecLock.unlock();
            }
        }
    }
}
