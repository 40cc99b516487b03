/*
 * A single reader thread blocks on the descriptor, splits the stream into messages, copies each
 * content into its own array, and posts dispatch to the main thread. There the controller
 * registered under the message's service id receives it. Sending is synchronized and reuses one 64
 * KiB buffer, so writers on any thread take turns. close sets the closed flag and closes the
 * descriptor; the reader stops after its current read ends or fails.
 */
package com.gardelia.usb.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Message link over the USB accessory's file descriptor. Every message is an 8-byte header
 * (service u16, what u16, content size u32, big-endian) followed by the content; one message is
 * at most 64 KiB. A reader thread hands each message to the controller registered for its
 * service, on the main looper.
 */
public class AccessoryConnection {
    public static final int HEADER_SIZE = 8;
    public static final int MAX_ENVELOPE_SIZE = 64 * 1024;
    /**
     * 65536 - 8 = 65528 content bytes at most.
     */
    public static final int MAX_CONTENT_SIZE = MAX_ENVELOPE_SIZE - HEADER_SIZE;

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    private final ParcelFileDescriptor fd;
    private final DataInputStream input;
    private final FileOutputStream output;
    /**
     * Dispatch runs on the main looper, so controllers handle messages on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Has its own lock because the main thread reads it while other threads may register or
     * unregister.
     */
    private final SparseArray<BaseStreamController> services = new SparseArray<>();
    /**
     * Shared by all sends, which the synchronized send keeps in turn.
     */
    private final ByteBuffer outBuffer = ByteBuffer.allocate(MAX_ENVELOPE_SIZE);
    private Thread reader;
    private volatile boolean closed;

    public AccessoryConnection(Logger logger, ParcelFileDescriptor fd) {
        this.logger = logger;
        this.fd = fd;
        this.input = new DataInputStream(new FileInputStream(fd.getFileDescriptor()));
        this.output = new FileOutputStream(fd.getFileDescriptor());
    }

    public Logger getLogger() {
        return logger;
    }

    void registerService(int serviceId, BaseStreamController controller) {
        synchronized (services) {
            services.put(serviceId, controller);
        }
    }

    void unregisterService(int serviceId) {
        synchronized (services) {
            services.remove(serviceId);
        }
    }

    public void startReading() {
        reader = new Thread(this::readLoop, "AccessoryReader");
        reader.start();
    }

    /**
     * Sends one message; content may be null (size 0). Returns false when the content does not
     * fit one message or the write fails.
     */
    public synchronized boolean send(int service, int what, ByteBuffer content) {
        // Uses remaining(), so content goes from its position to its limit, and the put below
        // moves the caller's position up to the limit.
        int size = content != null ? content.remaining() : 0;
        // Example: 65528 content bytes fit exactly (65536 in all); 65529 are refused before
        // anything is written.
        if (closed || size > MAX_CONTENT_SIZE) {
            logger.log("Cannot send message " + what + " of " + size + " bytes");
            return false;
        }
        ((Buffer) outBuffer).clear();
        // Ids are cut to 16 bits; ByteBuffer writes big-endian by default.
        outBuffer.putShort((short) service);
        outBuffer.putShort((short) what);
        outBuffer.putInt(size);
        if (content != null) {
            outBuffer.put(content);
        }
        try {
            // Only the bytes filled so far are written: just the 8 header bytes for a message
            // without content.
            output.write(outBuffer.array(), 0, outBuffer.position());
            output.flush();
            return true;
        } catch (IOException e) {
            logger.log("Send failed: " + e);
            return false;
        }
    }

    public void close() {
        closed = true;
        try {
            // Does not wait for the reader; a dispatch already posted to the main thread can still
            // run after close.
            fd.close();
        } catch (IOException e) {
            logger.log("Close failed: " + e);
        }
    }

    private void readLoop() {
        byte[] header = new byte[HEADER_SIZE];
        try {
            while (!closed) {
                // readFully blocks until all 8 bytes arrive; the end of the stream throws
                // EOFException, an IOException, which ends the loop.
                input.readFully(header);
                ByteBuffer head = ByteBuffer.wrap(header);
                // Masking turns the signed shorts into 0..65535, matching the unsigned header
                // fields.
                final int service = head.getShort() & 0xffff;
                final int what = head.getShort() & 0xffff;
                int size = head.getInt();
                // A size above the limit, or one read as negative because its top bit is set,
                // means the framing is lost, so reading stops for good instead of trying to
                // resync.
                if (size < 0 || size > MAX_CONTENT_SIZE) {
                    logger.log("Invalid message size " + size);
                    break;
                }
                // A fresh array for each message, because the buffer is handed to the main thread.
                byte[] content = new byte[size];
                input.readFully(content);
                final ByteBuffer message = ByteBuffer.wrap(content);
                handler.post(() -> dispatch(service, what, message));
            }
        } catch (IOException e) {
            // A failed read after close is expected and not logged.
            if (!closed) {
                logger.log("Accessory read ended: " + e);
            }
        }
    }

    private void dispatch(int service, int what, ByteBuffer content) {
        BaseStreamController controller;
        synchronized (services) {
            controller = services.get(service);
        }
        // Messages for a service that is not registered, or was unregistered before the posted
        // dispatch ran, are dropped.
        if (controller == null) {
            logger.log("No service " + service + " for message " + what);
            return;
        }
        controller.onMessageReceived(service, what, content);
    }
}
