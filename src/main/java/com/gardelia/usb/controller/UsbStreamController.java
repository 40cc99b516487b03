/*
 * Bridges the screen encoder and a USB accessory transport. On start it sends this device's screen
 * size. When a sink-available message with the sink's size and density arrives, it starts encoding
 * and forwards the output. Video output goes through StreamPacker, whose writer calls back
 * onPacket, while audio is sent directly. Both use service 1 with different message codes, and a
 * failed send stops encoding. Start, stop, restart, pause and resume run as tasks on AppExecutors'
 * network executor. Display added and removed callbacks are posted through a Handler.
 */
package com.gardelia.usb.controller;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.usb.accessory.AccessoryConnection;
import com.gardelia.usb.accessory.BaseStreamController;
import com.gardelia.usb.configuration.VideoConfiguration;
import com.gardelia.usb.packet.StreamPacker;
import com.gardelia.usb.packet.TransportListener;
import com.gardelia.usb.video.OnAudioEncodeListener;
import com.gardelia.usb.video.OnVideoEncodeListener;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.utils.AppExecutors;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import generated.text.builder.util.TextBuilder;

/**
 * 发送端发送流信息到接收端
 */
public class UsbStreamController extends BaseStreamController implements OnVideoEncodeListener, OnAudioEncodeListener, TransportListener {
    /**
     * Handler message codes for the display callbacks. They are used only inside ServiceHandler
     * and never go over the transport.
     */
    private static final int MSG_DISPATCH_DISPLAY_ADDED = 1;
    private static final int MSG_DISPATCH_DISPLAY_REMOVED = 2;
    private static String TAG = "UsbStreamController";
    private final Callbacks mCallbacks;
    private IUsbScreenController mVideoController;
    private final ServiceHandler mHandler;

    private StreamPacker mPacker;
    /**
     * Set when a sink-available message arrives and cleared by stopEncoder and
     * handleSinkNotAvailable. While it is set, further sink-available messages are only logged.
     */
    private boolean mSinkAvailable;
    /**
     * Passed to startEncoder as the virtual display density. A validated sink value lies between
     * 60 and 640, and handleSinkNotAvailable sets it to 0.
     */
    private int mSinkDensityDpi = 1;
    /**
     * Twelve bytes hold the query's three ints, width, height and density, at 4 bytes each.
     */
    private final ByteBuffer mBuffer = ByteBuffer.allocate(12);

    private interface Task {
        void run();
    }

    public UsbStreamController(Context context, AccessoryConnection accessoryConnection, Callbacks callbacks, IUsbScreenController screenController) {
        super(context, accessoryConnection, 2);
        this.mCallbacks = callbacks;
        this.mVideoController = screenController;
        this.mHandler = new ServiceHandler();
        // The packer is built only here and is reused across stops and starts. Its listener is
        // this controller, so packed video arrives at onPacket.
        this.mPacker = new StreamPacker();
        this.mPacker.setListener(this);
    }

    /**
     * Runs the task on the network executor and returns at once. The synchronized wrappers
     * therefore order only the submissions, not when the tasks run.
     */
    private void executeTask(final Task task) {
        LogUtils.d(TAG, "executeTask() getMainLooper");
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                task.run();
            }
        });
    }

    /**
     * Writes the chosen capture size into VideoConfiguration's statics, which UsbScreenController
     * reads at startEncoder, and then queues the encoder start.
     */
    private void handleSinkAvailable(int width, int height, int densityDpi) {
        getLogger().log(TextBuilder.joinArgs("Accessory display sink available: width=", width, ", height=", height, ", densityDpi=").append(densityDpi).toString());
        this.mSinkAvailable = true;
        // Only a 0 by 0 request means full screen, and it uses this device's real size with the
        // axes swapped. For example, screen_real_w 1080 and screen_real_h 2400 give DEFAULT_WIDTH
        // 2400 and DEFAULT_HEIGHT 1080. Width 0 with height 500 takes the else branch unchanged.
        if (width == 0 && height == 0) {
            VideoConfiguration.DEFAULT_WIDTH = Constant.screen_real_h;
            VideoConfiguration.DEFAULT_HEIGHT = Constant.screen_real_w;
            VideoConfiguration.isFullScreen = true;
        } else {
            VideoConfiguration.isFullScreen = false;
            VideoConfiguration.DEFAULT_WIDTH = width;
            VideoConfiguration.DEFAULT_HEIGHT = height;
        }
        getLogger().log(TextBuilder.of("Accessory display :  VideoConfiguration.DEFAULT_WIDTH=").append(VideoConfiguration.DEFAULT_WIDTH).append(", VideoConfiguration.DEFAULT_HEIGHT=").append(VideoConfiguration.DEFAULT_HEIGHT).append(", densityDpi=").append(densityDpi).toString());
        this.mSinkDensityDpi = densityDpi;
        startEncoder();
    }

    /**
     * Sends message code 4 with no payload before clearing state and stopping. stop() calls this,
     * so the notice goes out on every stop.
     */
    public void handleSinkNotAvailable() {
        getLogger().log("Accessory display sink not available.");
        getTransport().send(1, 4, null);
        this.mSinkAvailable = false;
        this.mSinkDensityDpi = 0;
        stopEncoder();
    }

    /**
     * Narrows the buffer to the codec's valid bytes. For example, offset 16 and size 512 give
     * position 16 and limit 528, so only those 512 bytes are sent as message 3.
     */
    @Override // com.gardelia.usb.video.OnAudioEncodeListener
    public void onAudioEncode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        ((Buffer) byteBuffer).limit(bufferInfo.offset + bufferInfo.size);
        ((Buffer) byteBuffer).position(bufferInfo.offset);
        // A failed audio send tears down the whole pipeline, video included.
        if (!getTransport().send(1, 3, byteBuffer)) {
            getLogger().log("onAudioEncode 数据发送失败");
            stopEncoder();
        }
    }

    @Override
    public void onMessageReceived(int service, int what, ByteBuffer content) {
        if (what == 1) {
            if (!this.mSinkAvailable) {
                this.mSinkAvailable = true;
                getLogger().log("Received MSG_SINK_AVAILABLE");
                // The payload must hold three ints: width and height from 0 to 4096, and density
                // from 60 to 640. For example, 1920, 1080, 320 starts encoding. Density 30, or
                // fewer than 12 bytes, only logs an invalid message.
                if (content.remaining() >= 12) {
                    int width = content.getInt();
                    int height = content.getInt();
                    int densityDpi = content.getInt();
                    if (width >= 0 && width <= 4096 && height >= 0 && height <= 4096 && densityDpi >= 60 && densityDpi <= 640) {
                        handleSinkAvailable(width, height, densityDpi);
                        return;
                    }
                }
                getLogger().log("Receive invalid MSG_SINK_AVAILABLE message.");
                return;
            }
            getLogger().log(TextBuilder.of("Received  return  MSG_SINK_AVAILABLE").append(this.mSinkAvailable).toString());
            return;
        }
        if (what == 2) {
            getLogger().log("Received MSG_SINK_NOT_AVAILABLE");
            handleSinkNotAvailable();
        }
    }

    @Override
    public void onPacket(byte[] data, int type) {
        // Copies the packed bytes into a new buffer, and flip sets position 0 and limit
        // data.length for the send as message 2.
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length);
        byteBuffer.put(data);
        ((Buffer) byteBuffer).flip();
        if (!getTransport().send(1, 2, byteBuffer)) {
            getLogger().log("onVideoEncode 数据发送失败");
            stopEncoder();
        }
        // Set after every send attempt, whether it succeeded or not.
        Constant.isSend = true;
    }

    @Override // com.gardelia.usb.video.OnVideoEncodeListener
    public void onRestart() {
        // Restarting keeps the packer: it is released and its writer reattached at once, while
        // after stopEncoder it waits for the next sink-available message.
        executeTask(new Task() {
            @Override // com.gardelia.usb.controller.UsbStreamController.Task
            public void run() {
                LogUtils.d(TAG, "onRestart");
                getLogger().log("onRestart ");
                // Listeners are set again before startEncoder because UsbScreenController hands
                // them to the new encoders only when it builds them. Unlike startEncoder, no
                // display-added callback is posted.
                mVideoController.reset();
                if (mPacker != null) {
                    mPacker.release();
                    mPacker.packetWriter.attach(mPacker);
                }
                mVideoController.setVideoEncoderListener(UsbStreamController.this);
                mVideoController.setAudioEncoderListener(UsbStreamController.this);
                mVideoController.startEncoder(UsbStreamController.this.mSinkDensityDpi);
            }
        });
    }

    @Override
    public void onSpsPps(byte[] sps, byte[] pps) {
    }

    @Override // com.gardelia.usb.video.OnVideoEncodeListener
    public void onVideoEncode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        StreamPacker streamPacker = this.mPacker;
        if (streamPacker != null) {
            // Video frames pass through the packer, which calls onPacket. Once stopEncoder has
            // released the packer, frames are dropped until it is attached again.
            streamPacker.packetWriter.write(byteBuffer, bufferInfo);
        }
    }

    /**
     * Only mutes the encoders; the projection, the packer and the transport stay up.
     */
    public synchronized void pauseEncoder() {
        executeTask(new UsbStreamController.Task() {
            @Override // com.gardelia.usb.controller.UsbStreamController.Task
            public void run() {
                UsbStreamController.this.mVideoController.pauseEncoder();
                LogUtils.d(UsbStreamController.TAG, "pause()");
            }
        });
    }

    public synchronized void resumeEncoder() {
        executeTask(new UsbStreamController.Task() {
            @Override // com.gardelia.usb.controller.UsbStreamController.Task
            public void run() {
                UsbStreamController.this.mVideoController.resumeEncoder();
                LogUtils.d(UsbStreamController.TAG, "resume()");
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the encoder tasks, and returns false while no encoder is
     * running.
     */
    public boolean setVideoBps(int bps) {
        return mVideoController.setVideoBps(bps);
    }

    /**
     * Also runs directly. The controller restarts the encoder after changing the renderer's rate.
     */
    public void setVideoFps(int fps) {
        IUsbScreenController iUsbScreenController = this.mVideoController;
        if (iUsbScreenController != null) {
            iUsbScreenController.setVideoFps(fps);
        }
    }

    @Override // com.gardelia.usb.accessory.BaseStreamController
    public void start() {
        // The base start runs first. The handshake then waits for a sink-available message in
        // onMessageReceived.
        super.start();
        getLogger().log("Sending MSG_QUERY.");
        ((Buffer) this.mBuffer).clear();
        this.mBuffer.putInt(Constant.screen_real_w);
        this.mBuffer.putInt(Constant.screen_real_h);
        this.mBuffer.putInt(VideoConfiguration.DEFAULT_DPI);
        ((Buffer) this.mBuffer).flip();
        getTransport().send(1, 1, this.mBuffer);
    }

    public synchronized void startEncoder() {
        executeTask(new Task() {
            @Override // com.gardelia.usb.controller.UsbStreamController.Task
            public void run() {
                getLogger().log("startEncoder ");
                Log.d(TAG, "startEncoder");
                // The packer is only created in the constructor; stopEncoder detaches its writer
                // and this task attaches it again.
                if (mPacker == null) {
                    return;
                }
                mPacker.packetWriter.attach(mPacker);
                mVideoController.setVideoEncoderListener(UsbStreamController.this);
                mVideoController.setAudioEncoderListener(UsbStreamController.this);
                mVideoController.startEncoder(UsbStreamController.this.mSinkDensityDpi);
                LogUtils.d(TAG, "start()");
                // Posted through mHandler so that Callbacks run on the handler's looper, not on
                // the executor thread.
                UsbStreamController.this.mHandler.obtainMessage(MSG_DISPATCH_DISPLAY_ADDED, "").sendToTarget();
            }
        });
    }

    @Override // com.gardelia.usb.accessory.BaseStreamController
    public void stop() {
        // The base stop runs first, then the not-available notice and the encoder stop.
        super.stop();
        getLogger().log("Sending stop.");
        handleSinkNotAvailable();
    }

    public synchronized void stopEncoder() {
        // Cleared at once on the calling thread, so a new sink-available message is accepted even
        // before the queued teardown runs.
        this.mSinkAvailable = false;
        executeTask(new Task() {
            @Override // com.gardelia.usb.controller.UsbStreamController.Task
            public void run() {
                getLogger().log("stopEncoder ");
                if (mPacker != null) {
                    mPacker.release();
                }
                // Listeners are detached before stopping; startEncoder and onRestart set them
                // again.
                mVideoController.setVideoEncoderListener(null);
                mVideoController.setAudioEncoderListener(null);
                mVideoController.stopEncoder();
                UsbStreamController.this.mHandler.obtainMessage(MSG_DISPATCH_DISPLAY_REMOVED, "").sendToTarget();
                LogUtils.d(TAG, "stop()");
            }
        });
    }

    /**
     * Called on ServiceHandler's thread, and both methods are passed an empty string.
     */
    public interface Callbacks {
        void onDisplayAdded(String str);

        void onDisplayRemoved(String str);
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructed this controller, and that thread must have one.
     */
    private final class ServiceHandler extends Handler {
        private ServiceHandler() {
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            int what = message.what;
            // Codes other than the two display messages are ignored.
            if (what == MSG_DISPATCH_DISPLAY_ADDED) {
                getLogger().log("MSG_DISPATCH_DISPLAY_ADDED");
                mCallbacks.onDisplayAdded("");
            } else if (what != MSG_DISPATCH_DISPLAY_REMOVED) {
            } else {
                getLogger().log("MSG_DISPATCH_DISPLAY_REMOVED");
                mCallbacks.onDisplayRemoved("");
            }
        }
    }

}
