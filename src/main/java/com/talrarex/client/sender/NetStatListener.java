/*
 * Watches how full the socket's send buffer is and scales the video encoder's frame rate and bit
 * rate to match. start launches a thread that reads the queued amount every 60 ms through a native
 * call on the socket's raw descriptor. Each reading is mapped to a level from 1 to 5. After three
 * readings in a row away from the current level, new parameters go to the MediaCodecEncoder
 * singleton. The loop ends on stop, or by itself after four failed readings in a row.
 */
package com.talrarex.client.sender;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.constant.MediaCodecConfig;

import media.screencast.sdk.encode.video.MediaCodecEncoder;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

public class NetStatListener {

    static {
        // Loading in the static initializer makes the native method usable before any instance
        // exists, and makes a missing library fail when the class is first used.
        System.loadLibrary("nativeSocket");
    }

    private native int sendBufferSizeUse(int fd) throws Exception;
    private int level = 1;
    private final int[] levelSamples = new int[3];
    private int sampleCount = 0;
    private volatile boolean running;
    private Socket socket;
    private int maxSize;
    private int sendQueueSize;

    public NetStatListener(Socket socket) {
        this.socket = socket;
        try {
            // Caps the divisor used by updateLevel: a 1048576-byte buffer gives 512000, and a zero
            // or negative size also gives 512000, so maxSize is never zero.
            this.maxSize = socket.getSendBufferSize() > 0 ? Math.min(socket.getSendBufferSize(), 512000) : 512000;
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reflectively calls Socket's getFileDescriptor$ and then FileDescriptor's getInt$ to get the
     * descriptor number for the native call. Every failure is rethrown as RuntimeException, which
     * the poll loop counts as one failed reading.
     */
    private int readSendBufferSize() {
        FileDescriptor fd;
        try {
            Method getFileDescriptor = Socket.class.getDeclaredMethod("getFileDescriptor$");
            getFileDescriptor.setAccessible(true);
            fd = (FileDescriptor) getFileDescriptor.invoke(socket);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        int fdNumber;
        try {
            Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
            getInt.setAccessible(true);
            fdNumber = (Integer) getInt.invoke(fd);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        try {
            return sendBufferSizeUse(fdNumber);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void updateLevel() {
        int newLevel;
        if (sendQueueSize <= 0) {
            newLevel = 1;
        } else {
            // The level is the queue fill in 20% bands, rounded up. 150000 of 500000 is 30%,
            // giving level 2, and a full buffer gives 5, as does more than maxSize unsent.
            newLevel = Math.min(5, (int) Math.ceil((sendQueueSize * 100.0) / maxSize / 20));
        }

        if (newLevel != level) {
            // sampleCount never passes 3 here, because it is reset to 0 whenever it reaches 3
            // below, so the index stays within 0..2.
            levelSamples[sampleCount++] = newLevel;
        } else {
            // A reading equal to the current level discards the collected samples. The level
            // therefore moves only after three consecutive readings that differ from it.
            for (int i = 0; i < sampleCount; i++) {
                levelSamples[i] = 0;
            }

            sampleCount = 0;
        }

        if (sampleCount >= 3) {
            // Averages the three samples with rounding: samples 3, 3, 4 sum to 10, and 10/3 = 3.33
            // rounds to 3.
            int targetLevel = Math.round((float) (levelSamples[0] + levelSamples[1] + levelSamples[2]) / 3);
            if (targetLevel != level) {
                // Downward moves go one step at a time. From level 4, samples 1, 1, 2 average to
                // 1, but the target becomes 3. Upward moves jump straight to the average.
                if (targetLevel < level) {
                    targetLevel = level - 1;
                }

                float scale;
                // Level 1 keeps full settings. Levels 2, 3 and 4 give scales of 0.6, 0.4 and 0.2.
                // For example, level 3 sends 40% of VIDEO_FPS and KEY_BIT_RATE, truncated to int.
                if (targetLevel == 1) {
                    scale = 1.0f;
                } else {
                    scale = (5 - targetLevel) * 0.2f;
                }

                int videoFps = (int) (MediaCodecConfig.VIDEO_FPS * scale);
                int bitRate = (int) (MediaCodecConfig.KEY_BIT_RATE * scale);
                level = targetLevel;
                LogUtils.d("lpt-NetStatListener", "onData level is " + targetLevel
                        + " mSendQ is " + sendQueueSize
                        + " mMaxSize is " + maxSize);
                ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).updateEncoderParams(videoFps, bitRate);
            }

            // The samples are cleared after every decision, even when the average equals the
            // current level, so the next decision needs three new readings.
            for (int i = 0; i < sampleCount; i++) {
                levelSamples[i] = 0;
            }

            sampleCount = 0;
        }
    }

    public void start() {
        Thread pollThread = new Thread(() -> {
            int failCount = 0;
            // Stops early once failCount reaches 4. Any successful reading resets the count, so
            // only consecutive failures end the thread.
            while (running) {
                try {
                    int res = readSendBufferSize();
                    if (res >= 0) {
                        failCount = 0;
                        sendQueueSize = res;
                        updateLevel();
                    } else {
                        LogUtils.d("start failed to execute the shell command.");
                        failCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                }

                if (failCount > 3) {
                    running = false;
                    break;
                }

                try {
                    // The 60 ms pause sets the polling rate, so a level change needs about three
                    // polls before the encoder is updated.
                    Thread.sleep(60);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The flag is set before the thread starts, so the loop's first check already sees true.
        running = true;
        pollThread.start();
    }

    public void stop() {
        // Only clears the flag. A reading already in progress can still finish and update the
        // encoder once before the loop checks it.
        running = false;
    }
}
