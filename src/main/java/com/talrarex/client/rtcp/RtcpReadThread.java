/*
 * Background loop that reads fixed 14-byte status frames from the RTCP socket, decodes them into
 * RtcpResponse objects and hands each to the listener. A frame holds a 4-byte ssrc followed by
 * one-byte codes for response, RTSP, screen, notes, audio, PPT, DLNA and aspect ratio at offsets 4
 * to 11. The last two bytes are read but not decoded. run keeps calling readStatus while running
 * is set, and shutdown, called from another thread, clears the flag and closes the stream to
 * release a blocked read.
 */
package com.talrarex.client.rtcp;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.rtcp.listener.OnRtcpReadListener;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.rtcp.status.KeepScreenAspectRatioStatus;
import com.talrarex.client.rtcp.status.NotesStatus;
import com.talrarex.client.rtcp.status.PptStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;
import com.talrarex.client.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RtcpReadThread extends Thread {
    private static final String TAG = RtcpReadThread.class.getSimpleName();
    private BufferedInputStream inputStream;
    private OnRtcpReadListener listener;
    /**
     * volatile so a shutdown from another thread is seen by the read loop.
     */
    private volatile boolean running;

    /**
     * Starts in the running state; the thread still has to be started.
     */
    public RtcpReadThread(BufferedInputStream inputStream, OnRtcpReadListener listener) {
        this.inputStream = inputStream;
        this.listener = listener;
        running = true;
    }

    /**
     * Returns exactly len bytes or throws. Each read asks only for the bytes still missing, so
     * nothing past the frame is consumed; e.g. if the first read of 14 returns 10, the next buffer
     * is 4 bytes. End of stream (-1) throws IOException.
     */
    private byte[] readFully(InputStream inputStream, int len) throws IOException {
        byte[] tmpBuf = new byte[len];
        int readLen = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (readLen < len) {
            int read = inputStream.read(tmpBuf);
            if (read == -1) {
                bos.close();
                throw new IOException(TAG + "   :tcp have disconnect...");
            }
            readLen += read;
            bos.write(tmpBuf, 0, read);
            if (readLen < len) {
                tmpBuf = new byte[len - readLen];
            }
        }
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }


    public void readStatus() throws IOException {
        // SocketTimeoutException is an IOException, so its clause must stay before the IOException
        // one, or timeouts would end the loop.
        try{
            // Returning without reading lets run loop again; after shutdown, running is false, so
            // the loop ends.
            if (listener == null || !running) {
                return;
            }
            if (inputStream == null) {
                return;
            }
            // Blocks until a whole frame arrives or the 60 s socket timeout set by RtcpClient
            // expires.
            byte[] bytes = readFully(inputStream, 14);
            int ssrc = ByteUtils.bytesToInt(bytes, 0, 4);
            int responseCode = ByteUtils.bytesToInt(bytes, 4, 1);
            int rtspStatus = ByteUtils.bytesToInt(bytes, 5, 1);
            int screen = ByteUtils.bytesToInt(bytes, 6, 1);
            int notes = ByteUtils.bytesToInt(bytes, 7, 1);
            int audio = ByteUtils.bytesToInt(bytes, 8, 1);
            int ppt = ByteUtils.bytesToInt(bytes, 9, 1);
            int dlna = ByteUtils.bytesToInt(bytes, 10, 1);
            LogUtils.d(TAG,"dlnaStatus=="+dlna);
            int aspectRatio = ByteUtils.bytesToInt(bytes, 11, 1);


            RtcpResponse rtcpResponse = new RtcpResponse();
            rtcpResponse.setSsrc(String.valueOf(ssrc));

            // Codes without a case leave that field of the response unset; the frame is still
            // delivered.
            switch (responseCode) {
                case 0:
                    rtcpResponse.setResponseCodeStatus(ResponseCodeStatus.NOT_UPDATE);
                    break;
                case 1:
                    rtcpResponse.setResponseCodeStatus(ResponseCodeStatus.UPDATE);
                    break;
            }
            switch (rtspStatus) {
                case 0:
                    rtcpResponse.setRtspStatus(RtspStatus.NOT_CONNECTED);
                    break;
                case 1:
                    rtcpResponse.setRtspStatus(RtspStatus.CONNECTED);
                    break;
                case 2:
                    rtcpResponse.setRtspStatus(RtspStatus.IS_CAST);
                    break;
                case 3:
                    rtcpResponse.setRtspStatus(RtspStatus.THE_CAST);
                    break;
                case 4:
                    rtcpResponse.setRtspStatus(RtspStatus.IS_CAST_PAUSE);
                    break;
                case 5:
                    rtcpResponse.setRtspStatus(RtspStatus.CAMERA);
                    break;
            }
            switch (screen) {
                case 0:
                    rtcpResponse.setScreenStatus((ScreenStatus.NO_FULL_SCREEN));
                    break;
                case 1:
                    rtcpResponse.setScreenStatus(ScreenStatus.FULL_SCREEN);
                    break;
            }
            switch (notes) {
                case 0:
                    rtcpResponse.setNotesStatus(NotesStatus.CLOSE);
                    break;
                case 1:
                    rtcpResponse.setNotesStatus(NotesStatus.OPEN);
                    break;
            }
            switch (audio) {
                case 0:
                    rtcpResponse.setAudioStatus(AudioStatus.CLOSE);
                    break;
                case 1:
                    rtcpResponse.setAudioStatus(AudioStatus.OPEN);
                    break;
            }
            switch (ppt) {
                case 0:
                    rtcpResponse.setPptStatus(PptStatus.NOT_PAGE);
                    break;
                case 1:
                    rtcpResponse.setPptStatus(PptStatus.OPEN_PAGE);
                    break;
                case 2:
                    rtcpResponse.setPptStatus(PptStatus.DOWN_PAGE);
                    break;
                case 3:
                    rtcpResponse.setPptStatus(PptStatus.UP_PAGE);
                    break;
            }
            switch (dlna) {
                case 0:
                    rtcpResponse.setDlnaStatus(DlnaStatus.NOT_MATCH);
                    break;
                case 1:
                    rtcpResponse.setDlnaStatus(DlnaStatus.MATCHED);
                    break;
            }
            // The sense is inverted: 0 means keep the source aspect ratio, 1 means do not.
            switch (aspectRatio) {
                case 0:
                    rtcpResponse.setKeepScreenAspectRatioStatus(KeepScreenAspectRatioStatus.KEEP_SCREEN_ASPECT);
                    break;
                case 1:
                    rtcpResponse.setKeepScreenAspectRatioStatus(KeepScreenAspectRatioStatus.NO_KEEP_SCREEN_ASPECT);
                    break;
            }
            // Called on this reader thread, not on the UI thread.
            listener.readDataSuccess(rtcpResponse);
        }catch (java.net.SocketTimeoutException e){
            // A read timeout is reported through readDataFail and the loop reads on.
            e.printStackTrace();
            listener.readDataFail();
        }catch (IOException e){
            // End of stream or a broken link ends the loop in run.
            throw e;
        }catch (Exception e){
            // Any other failure is reported through readDataFail rather than thrown to run.
            e.printStackTrace();
            listener.readDataFail();
        }
    }

    /**
     * Closing the stream is what makes a read blocked in readFully fail; interrupt alone does not
     * unblock a socket read.
     */
    public void shutdown() {
        running = false;
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.interrupt();
    }

    @Override
    public void run() {
        // Thread.run does nothing here, since no Runnable target was given.
        super.run();
        while (running) {
            try {
                readStatus();
            } catch (IOException e) {
                running = false;
                listener.readDataFail();
            }
        }
    }
}
