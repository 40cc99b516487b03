/*
 * Captures other apps' playback audio and encodes it to AAC. AudioThread reads 16-bit stereo 48
 * kHz PCM from an AudioRecord built on the playback capture configuration and copies each chunk
 * into a codec input buffer through queueInput. After each chunk it calls signalDrain, which
 * raises pendingFrames under lock. The drain loop runs on the encode HandlerThread, waits on that
 * count and pulls one encoded output per count for the listener. codecLock keeps stop from
 * releasing the codec while drain is using it. The constructor must run first, then
 * startRecording, then stop.
 */
package com.gardelia.usb.encode;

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
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.usb.video.OnAudioEncodeListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Captures other apps' playback through a MediaProjection and encodes it to AAC. The constructor
 * configures the codec, startRecording starts capture and output draining, and stop releases both.
 */
public class AudioEncoder  {

    /**
     * Created, started, stopped and released on the capture thread only.
     */
    private AudioRecord audioRecord;
    private AudioThread audioThread = null;
    private OnAudioEncodeListener listener;
    private MediaProjection mediaProjection;
    private MediaCodec codec;
    private AudioPlaybackCaptureConfiguration captureConfig;
    /**
     * Read by the capture, encode and caller threads; volatile so each loop sees stop clear it.
     */
    private volatile boolean running;
    /**
     * While muted, output is still dequeued and released, so the codec keeps turning over buffers,
     * but nothing reaches the listener.
     */
    private boolean muted;
    private MediaCodec.BufferInfo bufferInfo;
    private HandlerThread encodeThread;
    private Handler handler;
    /**
     * Held for each dequeue and release in drain and around end of stream, stop and release in
     * stop, so the codec is never released while drain holds one of its buffers.
     */
    private ReentrantLock codecLock = new ReentrantLock();

    public AudioEncoder(MediaProjection mediaProjection, OnAudioEncodeListener listener) {
        this.listener = listener;
        this.mediaProjection = mediaProjection;
        AudioPlaybackCaptureConfiguration.Builder apcc = new AudioPlaybackCaptureConfiguration.Builder(this.mediaProjection);

        // Accept all audio streams that are allowed for screen sharing.
        apcc.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        apcc.addMatchingUsage(AudioAttributes.USAGE_GAME);
        apcc.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);

        captureConfig = apcc.build();

        String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaCodecInfo codecInfo = null;

        // The scan only decides whether a codec is made: encoders are checked in list order and
        // the first that declares the AAC type (ignoring case) stops the search, but the codec
        // itself comes from createEncoderByType, which picks by MIME on its own.
        final int numCodecs = MediaCodecList.getCodecCount();
        loop:
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            final String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                Log.e("a", "supportedType:" + info.getName() + ",MIME=" + types[j]);
                if (types[j].equalsIgnoreCase(mime)) {
                    codecInfo = info;
                    break loop;
                }
            }
        }
        if (codecInfo == null) {
            LogUtils.e("a", "Unable to find an appropriate codec for " + mime);
        } else {
            LogUtils.e("a", "selected codec: " + codecInfo.getName());

            try {
                // 48 kHz and 2 channels match the format AudioThread records in, so the PCM bytes
                // fed in are laid out as the codec expects.
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);  //AAC LC
                format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
                // 64000 bits per second for the stereo stream.
                format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                // 根据channel数设置音轨格式
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                // 记录format
                LogUtils.e("a", "format: " + format);

                // If createEncoderByType throws, codec stays null.
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 向编码器传入一帧音频采样数据,pcmBuf用完在外面释放
     *
     * @param pcmBuf   源数据
     * @param readLen  长度
     */
    protected void queueInput(ByteBuffer pcmBuf, int readLen, long now) {
        // Input that arrives after stop is dropped.
        if (!running) {
            return;
        }
        // The array is indexed by the slot number that dequeueInputBuffer returns.
        final ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // Retries every TIMEOUT_USEC until a slot frees; if stop clears running first, the chunk
        // is dropped.
        for (; running; ) {
            final int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // Copies pcmBuf from its position to its limit, which the caller set to exactly
                // readLen bytes.
                inputBuffer.put(pcmBuf);
                // A zero or negative length queues an empty buffer flagged as end of stream;
                // AudioThread only passes positive lengths.
                if (readLen <= 0) {
                    running = true;
                    Log.e("a", "send BUFFER_FLAG_END_OF_STREAM");
                    codec.queueInputBuffer(inputBufferIndex, 0, 0, now, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    codec.queueInputBuffer(inputBufferIndex, 0, readLen, now, 0);
                }
                break;
            }
        }
    }

    /**
     * Posted once per start, it runs drain on the encode thread for the whole session.
     */
    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drain(AudioEncoder.this);
        }
    };

    /**
     * Guards pendingFrames and is the monitor drain waits on.
     */
    protected final Object lock = new Object();
    /**
     * Chunks queued since drain last checked; each count lets drain make one output dequeue
     * attempt.
     */
    private int pendingFrames;

    public boolean signalDrain() {
        synchronized (lock) {
            // Once stopped, returns false without counting or waking anyone.
            if (!running) return false;
            pendingFrames++;
            lock.notifyAll();
        }
        return true;
    }

    /**
     * Alternates between waiting for a count from signalDrain and making one bounded output
     * dequeue per count, until running is cleared, the codec is gone or the wait is interrupted.
     */
    static void drain(AudioEncoder audioEncoder) {
        synchronized (audioEncoder.lock) {
            // まず自分宛のコマンドを全て削除(溜まってしまうとすぐに終わらないので)
            audioEncoder.pendingFrames = 0;
            audioEncoder.lock.notify();
        }
        for (; audioEncoder.running; ) {
            boolean hasFrame = false;
            synchronized (audioEncoder.lock) {
                // 再生要求があるかどうかを確認
                hasFrame = audioEncoder.pendingFrames > 0;
                if (hasFrame) {
                    audioEncoder.pendingFrames--;
                }
            }
            // No pending frame means waiting on lock until signalDrain or stop notifies.
            if (!hasFrame) {
                synchronized (audioEncoder.lock) {
                    try {
                        // Checked under the lock, so a stop between the check above and here is
                        // not missed.
                        if (audioEncoder.running) audioEncoder.lock.wait();
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
                continue;
            }
            // The null check is made under the lock because stop nulls codec under the same lock.
            audioEncoder.codecLock.lock();
            if (audioEncoder.codec == null) {
                audioEncoder.codecLock.unlock();
                break;
            }
            // Waits at most 1000 microseconds; a negative result, such as try again later or
            // format changed, is ignored but still uses up the count.
            final int outputBufferIndex = audioEncoder.codec.dequeueOutputBuffer(audioEncoder.bufferInfo, 1000L);
            if (outputBufferIndex >= 0) {

                final ByteBuffer outputBuffer = audioEncoder.codec.getOutputBuffer(outputBufferIndex);

                final OnAudioEncodeListener listener = audioEncoder.listener;
                if (null != listener) {
                    if (!audioEncoder.muted)
                        listener.onAudioEncode(outputBuffer, audioEncoder.bufferInfo);
                }
                // Returns the buffer to the codec for reuse, so a listener that keeps the data
                // must copy it before returning.
                audioEncoder.codec.releaseOutputBuffer(outputBufferIndex, false);
            }
            audioEncoder.codecLock.unlock();
        }


    }

    public void setMuted(final boolean muted) {
        this.muted = muted;
    }

    public void startRecording() {
        encodeThread = new HandlerThread("AudioEncode");
        encodeThread.start();
        handler = new Handler(encodeThread.getLooper());
        // bufferInfo must exist before drain first runs.
        bufferInfo = new MediaCodec.BufferInfo();
        codec.start();
        // Set before the drain is posted and before the capture thread starts, since both loops
        // exit at once while it is false.
        running = true;
        handler.post(drainTask);//开启线程
        // stop sets audioThread back to null, so each later start makes a new capture thread.
        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    public void stop() {

        try {
            // Cleared first so the capture loop, the queueInput retry loop and the drain loop all
            // end.
            running = false;
            // Cleared so drain hands no more output to the listener.
            listener = null;
            // Wakes the drain loop waiting for a frame, so it sees running cleared and ends.
            synchronized (lock) {
                lock.notifyAll();
            }
            handler.removeCallbacks(null);
            //释放编码线程
            encodeThread.quit();

            // Waits for any drain iteration in progress to finish with its output buffer.
            codecLock.lock();

            if (codec != null) {
                // This codec takes its input from buffers, so end of stream is an empty input
                // buffer flagged so; signalEndOfInputStream is for surface input only.
                int eosIndex = codec.dequeueInputBuffer(0);
                if (eosIndex >= 0) {
                    codec.queueInputBuffer(eosIndex, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                codec.stop();
                codec.release();
                codec = null;
            }
            codecLock.unlock();
            audioThread = null;
        } catch (Exception e) {
            Log.e("a", "stop:" + e.toString());
            if (codecLock.isHeldByCurrentThread()) {
                codecLock.unlock();
            }
        }
    }

    /**
     * Kept in microseconds because dequeueInputBuffer takes its timeout in microseconds.
     */
    private static final int TIMEOUT_USEC = 10000;	// 10[msec]

    private class AudioThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            final int SAMPLE_RATE = 48000;
            final int SAMPLES_PER_FRAME = 1024;    // AAC, bytes/frame/channel
            try {
                final int min_buffer_size = AudioRecord.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // 1024 * 25 = 25600 bytes; if the minimum is larger, it is rounded down to a
                // multiple of 1024, one step is added and the result doubled, so a minimum of 3840
                // gives (3 + 1) * 1024 * 2 = 8192.
                int buffer_size = SAMPLES_PER_FRAME * 25;
                if (buffer_size < min_buffer_size)
                    buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;

                try {
                    final AudioRecord.Builder audioRecordBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new AudioRecord.Builder() : null;
                    // Records in the same PCM format the codec was configured with; the capture
                    // config limits it to playback with the usages matched in the constructor.
                    audioRecordBuilder.setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()).setBufferSizeInBytes(buffer_size).setAudioPlaybackCaptureConfig(captureConfig);
                    audioRecord = audioRecordBuilder.build();
                } catch (final Exception e) {
                    audioRecord = null;
                }

                if (audioRecord == null) {
                    Log.e("a", "failed to initialize AudioRecord");
                    return;
                }

                try {
                    if (running) {
                        Log.e("a", "AudioThread:start audio recording");
                        // 1024 bytes hold 256 stereo 16-bit sample frames, about 5.3 ms at 48 kHz.
                        final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
                        int readBytes;
                        audioRecord.startRecording();
                        try {
                            for (; running; ) {
                                // read captured playback audio data
                                buf.clear();
                                // A zero or negative return is skipped and the loop reads again.
                                readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);
                                if (readBytes > 0) {
                                    // set audio data to encoder
                                    buf.position(readBytes);
                                    buf.flip();
                                    // Presentation time is in microseconds, taken from nanoTime.
                                    queueInput(buf, readBytes, System.nanoTime() / 1000);
                                    signalDrain();//激活连接encodeThread
                                }
                            }
                            signalDrain();
                        } finally {
                            // Recording is stopped even if the loop throws, and the outer finally
                            // releases the recorder even if startRecording throws.
                            audioRecord.stop();
                        }
                    }
                } finally {
                    audioRecord.release();
                }
            } catch (final Exception e) {
                Log.e("a", "AudioThread#run -- " + e.getMessage());
            }
        }
    }
}
