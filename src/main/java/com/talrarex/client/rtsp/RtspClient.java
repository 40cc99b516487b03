/*
 * Runs one client session over a text protocol whose messages begin with "LRTSP/2.0", as a thread
 * that owns a nonblocking socket and a selector. Callers choose the next step through setRePlay
 * and the request methods, which store a target state and raise a flag. Once no reply is pending,
 * the run loop applies that state, sends the matching request built by Request, and then polls the
 * selector. Replies reach read, which splits the received text into messages, parses each with
 * Response and, on success, moves currentStatus to its follow-up state, stores values such as
 * ssrc, aeskey and session in Constant, and clears the waiting flag. Results go to the IRtspEvent
 * listener as numbered messages and errors, and out as tagged EventBus posts. close, or a read
 * that yields no data, ends the loop, after which the thread closes its selector and channel.
 */
package com.talrarex.client.rtsp;

import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.ralrara.common.ftpclient.manager.FtpConfig;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.FTPLoginInfoAndRmotePath;
import com.talrarex.client.rtsp.event.IChannelEvent;
import com.talrarex.client.rtsp.event.IRtspEvent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.simple.eventbus.EventBus;

/**
 * The client is also the attachment of its own selection key, so pollSelector hands each ready key
 * back to this object's connect and read.
 */
public class RtspClient extends Thread implements IChannelEvent {

    /**
     * Holds the last parsed message; read overwrites it for each message it splits out of a
     * received chunk.
     */
    private Response response;

    /**
     * The timer and its task exist only between restartTimer and stopTimer, and both are null
     * otherwise.
     */
    private TimerTask timerTask;
    private Timer timer;
    /**
     * Set by close, by a read that yields no data, by a failing key and by a failed open; the run
     * loop checks it once per pass.
     */
    private volatile AtomicBoolean stopped;
    /**
     * Raised by the request methods after they write nextStatus. The run loop clears it and copies
     * nextStatus into currentStatus only when no reply is pending.
     */
    private volatile AtomicBoolean statusChanged;
    private final InetSocketAddress remoteAddress;
    private final InetSocketAddress localAddress;
    /**
     * Stored by requestModeratorControl and read by the run loop when it builds the moderator
     * control request.
     */
    private volatile int controlCode;
    private volatile int controlMode;
    /** 接收数据的ByteBuffer */
    private final ByteBuffer readBuffer;
    /**
     * Both buffers hold 8 KiB. A request longer than that makes put in sendBytes throw
     * BufferOverflowException, which is not an IOException, so it reaches the run loop's catch.
     */
    private final ByteBuffer writeBuffer;
    private Selector selector;

    /**
     * May be null; each notify method checks it before calling, so events are dropped until
     * setEventListener is called.
     */
    private IRtspEvent eventListener;

    /**
     * Used twice: the run loop picks which request to send from it, and read picks the follow-up
     * state from it when an OK reply arrives.
     */
    private Status currentStatus;
    private Status nextStatus;
    /**
     * Reset to 0 by every accepted reply in read.
     */
    int retryCount;
    /**
     * Becomes true after the first OK reply to option. Only after that does an internal server
     * error status raise the extra error 4.
     */
    boolean optionAccepted = false;
    /**
     * Set after each successful write and cleared by OK replies, by replies starting with
     * Response.STATUS_ACTIVE, and by setRePlay. While it is true the run loop sends nothing and
     * applies no pending state.
     */
    private boolean waitingResponse; // 是否在等待响应
    private boolean reconnecting = false; // 是否重连状态

    private SocketChannel channel; // 客户端套接字
    private int castType = 0; // 投屏模式 0屏幕投屏, 1视频转发 ,2摄像头转发 ,-1 投屏停止
    /**
     * Set by setRePlay so that the next OK reply to option goes on to announce or describe instead
     * of reporting message 20.
     */
    private boolean replaying = false;
    /**
     * RtspClient构造函数
     * @param remoteAddress 服务器地址
     * @param localAddress 本地地址
     * @param desc 未使用
     * 初始化所需变量
     */
    public RtspClient(InetSocketAddress remoteAddress, InetSocketAddress localAddress, String desc) {
        // Names the thread; the session does not start until start() runs run().
        super("RtspClient");
        this.remoteAddress = remoteAddress;
        this.localAddress = localAddress;
        this.writeBuffer = ByteBuffer.allocateDirect(8 * 1024);
        this.readBuffer = ByteBuffer.allocateDirect(8 * 1024);
        // If Selector.open fails, selector stays null. Registering in run then throws, which
        // reports error 5 and ends the loop.
        if (this.selector == null) {
            LogUtils.d("RtspClient", "创建新的Selector");
            try {
                this.selector = Selector.open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A session kept in Constant skips the option handshake and starts idle; with no session,
        // the first request sent is option.
        if(TextUtils.isEmpty(Constant.session)) {
            this.currentStatus = Status.option;
        } else {
            this.currentStatus = Status.active;
        }
        // nextStatus only takes effect once statusChanged is raised, so this value is not applied
        // on its own.
        this.nextStatus = Status.active;
        this.stopped = new AtomicBoolean(false);
        this.statusChanged = new AtomicBoolean(false);
        this.waitingResponse = false;
    }

    /**
     * 停止线程
     */
    public void close() {
        LogUtils.d("RtspClient", "close");
        stopTimer();
        // Stops the heartbeat right away, but the channel closes only after the run loop's current
        // select call returns and the loop sees the flag.
        this.stopped.set(true);
    }

    /**
     * 判断SocketChannel是否已经连接到服务器
     **/
    public boolean isConnected() {
        // channel is null until run opens it, so this is false before the thread starts and after
        // shutdown.
        return this.channel != null && this.channel.isConnected();
    }

    /**
     * Restarts the handshake from option. After the OK reply, a castType of 0 leads to announce
     * and 1 leads to describe, while any other value sends nothing further and still reports
     * message 34.
     */
    public void setRePlay(int castType) {
        LogUtils.i("RtspClient", "rtsp setRePlay", castType);
        this.castType = castType;
        this.replaying = true;
        LogUtils.d("RtspClient", "setOption");
        nextStatus = Status.option;
        this.statusChanged.set(true);
        // Clearing the flag lets the loop send option at once, even if an earlier request never
        // got its reply.
        this.waitingResponse = false;
    }

    /**
     * 检查token， 在response中使用
     * @param list 包含token的字符串，以逗号分隔
     * @param token 要查找的token
     **/
    public boolean containsToken(String list, String token) {
        if (list != null) {
            for (String t : list.split(",")) {
                if (t.equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 请求发送announce
     * */
    public void requestAnnounce() {
        // nextStatus is written before the flag. The flag's atomic set publishes it to the run
        // thread, which reads the flag first. A second request made before the loop picks up the
        // first one overwrites it.
        nextStatus = Status.announce;
        statusChanged.set(true);
    }

    public void requestDescribe() {
        nextStatus = Status.describe;
        statusChanged.set(true);
    }

    /**
     * Each state except active and touchPlay has a request in the run loop. Most states also have
     * a follow-up in read, applied when an OK reply arrives.
     */
    private enum Status {
        option,
        describe,
        announce,
        setup,
        play,
        active,
        teardown,
        bye,
        fileAnnounce,
        fileSetup,
        filePlay,
        cameraAnnounce,
        touchAnnounce,
        touchSetup,
        touchPlay,
        moderatorControl
    }


    /**
     * 请求发送teardown
     * */
    public void requestTeardown() {
        LogUtils.d("RtspClient", "setTeardown");
        nextStatus = Status.teardown;
        statusChanged.set(true);
    }


    public void stopTimer() {
        LogUtils.d("RtspClient", "stopTimer");
        // Also resets the shared Constant.seq to 0 each time the heartbeat stops, including inside
        // restartTimer.
        Constant.seq = 0;
        if (timer != null) {
            // A cancelled java.util.Timer cannot schedule again, so restartTimer always creates a
            // new one.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void restartTimer() {
        LogUtils.d("RtspClient", "reStartTimer");
        stopTimer();
        // The second call finds both fields already null and only logs and resets Constant.seq
        // again.
        stopTimer();
        LogUtils.d("RtspClient", "initTimer");
        timer = new Timer();
        timerTask = new HeartbeatTask(this);
        // The heartbeat task first runs 5 s after this call and then every 5 s, on the timer's own
        // thread.
        timer.schedule(timerTask, 5000L, 5000L);

    }

    public void requestCameraAnnounce() {
        nextStatus = Status.cameraAnnounce;
        statusChanged.set(true);
    }

    public void requestFilePlay() {
        nextStatus = Status.filePlay;
        statusChanged.set(true);
    }

    public void requestBye() {
        nextStatus = Status.bye;
        statusChanged.set(true);
    }
    public void requestFileAnnounce() {
        nextStatus = Status.fileAnnounce;
        statusChanged.set(true);
    }

    public void requestTouchAnnounce() {
        nextStatus = Status.touchAnnounce;
        statusChanged.set(true);
    }

    /**
     * The code and mode are stored before the flag so the run loop sees them when it builds the
     * request.
     */
    public void requestModeratorControl(int controlCode, int controlMode) {
        nextStatus = Status.moderatorControl;
        this.controlCode = controlCode;
        this.controlMode = controlMode;
        statusChanged.set(true);
    }

    @Override
    public void connect(SelectionKey selectionKey) throws IOException {
        // If the channel is not yet connected, this polls finishConnect every 100 ms on the run
        // thread, so the loop blocks until the connection completes. An exception from
        // finishConnect reaches pollSelector, which cancels the key and stops the client.
        if(isConnected()) {
            return;
        }
        while (!channel.isConnected()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.channel.finishConnect();
        }
    }

    @Override
    public void error(Exception ex) {
        // Reports every channel failure to the listener as error 2.
        ex.printStackTrace();
        LogUtils.e("RtspClient", "channel发生错误时调用");
        notifyError(2);
    }

    /**
     * SocketChannel异步读取数据
     * @param key 用于获取SocketChannel
     **/
    @Override
    public void read(SelectionKey key) throws IOException {
        byte[] data = null;

        // When the channel is not connected, data stays null, so besides error 2 the key is
        // cancelled and the loop stops.
        if (isConnected()) {
            try {
                synchronized (readBuffer) {
                    // 重置读取缓冲区
                    ((Buffer) readBuffer).clear();
                    int readLen = 0;
                    int count = 0;
                    try {
                        // The loop ends when read returns 0 (no more data, or the buffer is full)
                        // or -1 (end of stream). A reply over 8 KiB therefore arrives over more
                        // than one call, and each chunk is split and parsed by itself.
                        while ((count = channel.read(readBuffer)) > 0) {
                            readLen += count;
                        }
                    } finally {
                        // 读取完毕
                        ((Buffer) readBuffer).flip();
                    }
                    // When the first read already returns -1 or 0, readLen stays 0 and data stays
                    // null, which ends the session below.
                    if (readLen > 0) {
                        data = new byte[readLen];
                        readBuffer.get(data);
                    }
                }
            } catch (IOException e) {
                LogUtils.e("RtspClient", "接收消息错误:");
            }
        } else {
            LogUtils.e("RtspClient", "端口没有连接");
            notifyError(2);
        }

        if (data != null) { // 当有接收到数据时解析Response，否则退出继续等待数据
            // Decodes with the platform default charset, which on Android is UTF-8.
            String response = new String(data);
            // fileSetup的响应包含FTP密码，不写入日志
            LogUtils.d("RtspClient", "response   返回内容：" + (currentStatus == Status.fileSetup ? "" : response));
            int startIndex;
            int endIndex;
            // A chunk may carry several messages. Each runs from one "LRTSP/2.0" to the next, or
            // to the end of the text, and any text before the first marker is ignored. For
            // example, "LRTSP/2.0 A...LRTSP/2.0 B..." gives the two messages "LRTSP/2.0 A..." and
            // "LRTSP/2.0 B...".
            startIndex = response.indexOf("LRTSP/2.0");
            while(startIndex != -1) {
                // The search starts one past the current marker, so any hit is greater than 0 and
                // the endIndex > 0 test only separates a found marker from -1.
                endIndex = response.indexOf("LRTSP/2.0", startIndex + 1);
                String message;
                if (endIndex > 0) {
                    message = response.substring(startIndex, endIndex);
                } else {
                    message = response.substring(startIndex, response.length());
                }
                // These messages are not parsed: they only clear the retry count and the waiting
                // flag, and they leave the state unchanged.
                if (message.startsWith(Response.STATUS_ACTIVE)) {
                    retryCount = 0;
                    waitingResponse = false;
                } else {
                    try {
                        // Any exception thrown while parsing or handling this message, including
                        // those from the per-state handling below, lands in the catch at the end
                        // and is reported as error 4.
                        this.response = Response.parseResponse(message);
                        if (TextUtils.isEmpty(this.response.status)) {
                            LogUtils.e("RtspClient", "response  status 返回内容：" + this.response.status);
                        } else {
                            // A receiver-pushed request (SET_PARAMETER ...) is parsed by parseRequest, which sets no
                            // command: it is reported but is not the reply to the pending request.
                            if (this.response.command == null) {
                                notifyResponse(this.response);
                                // Each continue must move startIndex itself because it skips the
                                // advance at the bottom of the loop. Without it the same message
                                // would be handled forever.
                                startIndex = response.indexOf("LRTSP/2.0", startIndex + 1);
                                continue;
                            }
                            // Only an OK status advances the state machine. Every other status
                            // leaves waitingResponse true, so the run loop sends nothing until
                            // something clears it.
                            if (Response.STATUS_OK.equals(this.response.status)) {
                                notifyResponse(this.response);
                                // An OK reply with connection ACTIVE is treated like a keep-alive:
                                // it clears the waiting flag but does not advance currentStatus.
                                if ("ACTIVE".equals(this.response.connection)) {
                                    retryCount = 0;
                                    waitingResponse = false;
                                    startIndex = response.indexOf("LRTSP/2.0", startIndex + 1);
                                    continue;
                                }
                                // Outside teardown, a Close connection on an OK reply raises
                                // message 33 and skips the state change, and waitingResponse stays
                                // true.
                                if ("Close".equalsIgnoreCase(this.response.connection) && currentStatus != Status.teardown) {
                                    notifyMessage(33);
                                    startIndex = response.indexOf("LRTSP/2.0", startIndex + 1);
                                    continue;
                                }
                                // Each OK reply moves currentStatus to the state that follows the
                                // request just answered, and the run loop then sends that state's
                                // request. For example, announce goes to setup, then play, then
                                // active.
                                switch (this.currentStatus) {
                                    case option:
                                        currentStatus = Status.active;
                                        // The ssrc is kept in Constant and in shared preferences,
                                        // and it is reused by later announce requests.
                                        Constant.ssrc = this.response.ssrc;
                                        Constant.ips.add(Constant.serverip);
                                        SharedPreferencesUtil.putData("ssrc", this.response.ssrc);
                                        // The heartbeat starts only once the server has accepted
                                        // option.
                                        restartTimer();  //发送心跳包
                                        // A replay continues straight to the cast request for
                                        // castType and reports 34; a first connection only reports
                                        // 20 and waits for a request call.
                                        if(replaying) {
                                            if(castType == 0) {
                                                nextStatus = Status.announce;
                                                statusChanged.set(true);
                                            }else if(castType == 1) {
                                                nextStatus = Status.describe;
                                                statusChanged.set(true);
                                            }
                                            notifyMessage(34);
                                        }else {
                                            notifyMessage(20);
                                        }
                                        optionAccepted = true;
                                        replaying = false;
                                        // If the public header lookup yields null, trim throws.
                                        // That lands in the catch and reports error 4 after
                                        // currentStatus has already become active.
                                        String publicOptions = this.response.headers.get("public").trim();
                                        if (containsToken(publicOptions, "FILE_ANNOUNCE")) {
                                            notifyMessage(39);
                                        }
                                        if (containsToken(publicOptions, "TOUCH_ANNOUNCE")) {
                                            notifyMessage(40);
                                        }
                                        if (containsToken(publicOptions, "CAMERA_ANNOUNCE")) {
                                            notifyMessage(49);
                                        }
                                        // Unlike the three checks above, this is a plain substring
                                        // test, so spacing and token boundaries do not matter.
                                        Constant.hasModeratorControl = publicOptions.contains("MODERATOR_CONTROL");
                                        LogUtils.e("RtspClient", "option 返回内容：" + message);
                                        break;
                                    case describe:
                                        // describe, announce and cameraAnnounce all continue with
                                        // setup and store the AES key from the reply.
                                        currentStatus = Status.setup;
                                        Constant.aeskey = this.response.aeskey;
                                        LogUtils.e("RtspClient", "describe 返回内容：" + message);
                                        break;
                                    case announce:
                                        currentStatus = Status.setup;
                                        Constant.aeskey = this.response.aeskey;
                                        LogUtils.e("RtspClient", "announce 返回内容：" + message);
                                        break;
                                    case setup:
                                        // The session from this reply is what play, teardown, bye
                                        // and the file, camera and touch requests carry.
                                        currentStatus = Status.play;
                                        Constant.session = this.response.session;
                                        LogUtils.e("RtspClient", "setup 返回内容：" + message);
                                        break;
                                    case play:
                                        // castType was set when the describe, announce or
                                        // cameraAnnounce request was sent. For example, after
                                        // cameraAnnounce it is 2 and this reply reports 41.
                                        currentStatus = Status.active;
                                        if(castType == 1){
                                            notifyMessage(19);
                                        }else if(castType == 0) {
                                            notifyMessage(22);
                                        }else if (castType == 2) {
                                            notifyMessage(41);
                                        }
                                        LogUtils.e("RtspClient", "play 返回内容：" + message, "castType == " + castType);
                                        break;
                                    case teardown:
                                        // Leaves currentStatus at teardown and stops the heartbeat
                                        // and the loop, so no further request is sent.
                                        close();
                                        Constant.connection = this.response.connection;
                                        Constant.ssrc = "";
                                        SharedPreferencesUtil.putData("ssrc","");
                                        LogUtils.e("RtspClient", "teardown 返回内容：" + message);
                                        break;
                                    case bye:
                                        // After bye the session stays open and idle.
                                        currentStatus = Status.active;
                                        Constant.connection = this.response.connection;
                                        LogUtils.e("RtspClient", "返回内容：" + message);
                                        break;
                                    case fileAnnounce:
                                        currentStatus = Status.fileSetup;
                                        break;
                                    case fileSetup:
                                        currentStatus = Status.active;
                                        LogUtils.e("RtspClient", "serverInfo 返回内容：");
                                        String ip = Constant.serverip;
                                        // Port, username, password and currentdirectory must all
                                        // be present. A missing or non-numeric value throws, and
                                        // the catch reports error 4.
                                        int port = Integer.parseInt(this.response.headers.get("port"));
                                        String user = this.response.headers.get("username").trim();
                                        String password = this.response.headers.get("password").trim();
                                        String currentdirectory = this.response.headers.get("currentdirectory").trim();
                                        // The remote path keeps the text from the last "Airgo"
                                        // onward, so "/data/share/Airgo/docs" becomes
                                        // "Airgo/docs". If "Airgo" is absent, lastIndexOf gives -1
                                        // and substring throws, which is reported as error 4.
                                        int parentPathStartPostion = currentdirectory.lastIndexOf("Airgo");
                                        String remoteFilePath = currentdirectory.substring(parentPathStartPostion);
                                        FTPLoginInfoAndRmotePath uploadInfo = new FTPLoginInfoAndRmotePath();
                                        FtpConfig ftpLoginInfo = new FtpConfig(ip, user.trim(),password.trim(),port);
                                        uploadInfo.setnFtpLoginParam(ftpLoginInfo);
                                        uploadInfo.setRemotePath(remoteFilePath);
                                        // Hands the FTP login and remote path to EventBus
                                        // subscribers of the "UPLOADFILE" tag. The password is
                                        // never logged, which is why the response log above is
                                        // blanked in fileSetup.
                                        EventBus.getDefault().post(uploadInfo, "UPLOADFILE");
                                        break;
                                    case filePlay:
                                        currentStatus = Status.active;
                                        // When Constant.reverse was set, it is cleared and a
                                        // "reverse" event follows the open-complete event.
                                        EventBus.getDefault().post("", "OPENFILECOMPLEMTE");
                                        if(Constant.reverse){
                                            Constant.reverse = false;
                                            EventBus.getDefault().post("", "reverse");
                                        }
                                        break;
                                    case cameraAnnounce:
                                        currentStatus = Status.setup;
                                        Constant.aeskey = this.response.aeskey;
                                        LogUtils.e("RtspClient", "cameraAnnounce 返回内容：" + message);
                                        break;
                                    case touchAnnounce:
                                        // Width and height are optional and are parsed only when
                                        // present; a non-numeric value throws and reports error 4.
                                        if(this.response.headers.get("width=integer") != null) {
                                            Constant.reverse_cast_width = Integer.parseInt(this.response.headers.get("width=integer"));
                                        }
                                        if(this.response.headers.get("height=integer") != null) {
                                            Constant.reverse_cast_height = Integer.parseInt(this.response.headers.get("height=integer"));
                                        }
                                        currentStatus = Status.touchSetup;
                                        break;
                                    case touchSetup:
                                        currentStatus = Status.active;
                                        EventBus.getDefault().post("", "remoteControllPlay");
                                        break;
                                    // No request is sent in touchPlay, and an OK reply leaves the
                                    // state unchanged.
                                    case touchPlay:

                                        break;
                                    case moderatorControl:
                                        currentStatus = Status.active;
                                        if(this.response.headers.get("controltype") != null) {
                                            // The control type from the reply, not the controlCode
                                            // field that was sent, is what goes out to
                                            // "handleModeratorControlEvent" subscribers.
                                            int controlCode = Integer.parseInt(this.response.headers.get("controltype").trim());
                                            LogUtils.e("RtspClient", "moderatorControl type："+controlCode);
                                            EventBus.getDefault().post(controlCode, "handleModeratorControlEvent");
                                        }
                                        break;
                                }
                                // Only reached after the switch, so the ACTIVE and Close branches
                                // above skip this reset.
                                retryCount = 0;
                                waitingResponse = false;
                            } else if(Response.STATUS_UNAUTHORIZED.equals(this.response.status)) {
                                notifyResponse(this.response);
                                notifyMessage(25);
                                LogUtils.d("RtspClient", "Response 未授权 == " + this.response);
                            } else if(Response.STATUS_INTERNAL_BUSY_ERROR.equals(this.response.status)) {
                                notifyMessage(32);
                                LogUtils.d("RtspClient", "Response 服务端繁忙 == " + this.response);
                            }else if(Response.STATUS_CODE_UNAVAILABLE.equals(this.response.status)) {
                                notifyMessage(37);
                                notifyResponse(this.response);
                                LogUtils.d("RtspClient", "Response 投屏码不正确 == " + this.response);
                            } else {
                                // Any other status, including an empty or null one, is reported as
                                // error 4.
                                LogUtils.d("RtspClient", "Response 状态异常 == " + this.response.status);
                                notifyError(4);
                            }
                            // This check runs after the chain above, so it fires in addition to
                            // whichever branch already handled the same status.
                            if (optionAccepted && Response.STATUS_INTERNAL_SERVER_ERROR.equals(this.response.status)) { // 步骤异常
                                LogUtils.d("RtspClient", "Response 状态异常 == " + this.response.status);
                                notifyError(4);
                            }
                        }
                    } catch (Exception e) {
                        // A parse or handling failure affects only this message; the loop then
                        // moves on to the next marker.
                        e.printStackTrace();
                        LogUtils.d("RtspClient", "Response 解析异常 == " + this.response);
                        notifyError(4);
                    }
                }
                // Moves to the next marker after the current one; -1 ends the loop.
                startIndex = response.indexOf("LRTSP/2.0", startIndex + 1);
            }
        } else {
            // No data, including end of stream or a failed read, cancels the key and ends the run
            // loop, which then closes the channel.
            key.cancel();
            stopped.set(true);
        }

    }


    /**
     * 开始状态，不断向服务端发送请求
     **/
    @Override
    public void run() {
        // Setup runs once per thread. Any failure in it reports error 5 and skips the loop.
        try {
            channel = SocketChannel.open();
            channel.socket().setSoTimeout(10000);
            channel.configureBlocking(false);
            // Binding to localAddress before connecting fixes the source address and port of the
            // session.
            channel.socket().bind(this.localAddress);
            // In nonblocking mode connect usually returns before the connection is made. It is
            // completed later, when the selector reports the key as connectable.
            channel.connect(this.remoteAddress);

            // The key is registered with this client as attachment. Read and connect readiness are
            // dispatched; write readiness is only counted in pollSelector's loop.
            channel.register(selector,SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_CONNECT, this);
           // reconnecting is set from outside by setReconnect and only chooses between message 18
           // and message 17.
           if(reconnecting) {
                LogUtils.e("RtspClient", "端口打开成功 == " + "MESSAGE_RTSP_RECONNECT");
                notifyMessage(18);
            }else {
                LogUtils.e("RtspClient", "端口打开成功 == " + "MESSAGE_RTSP_CONNECT");
                notifyMessage(17);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("RtspClient", "SocketChannel 端口打开失败");
            notifyError(5);
            // Nothing is registered, so the loop would block in select: go straight to shutdown.
            stopped.set(true);
        }

        // Each pass first sends at most one request, and only when connected and not waiting, then
        // polls the selector once. An exception in either step is printed and the loop goes on.
        while (!this.stopped.get()) {
            try {
                if (isConnected() && !waitingResponse) {
                    // A pending state is applied only between replies, so a request call made
                    // while a reply is outstanding waits for that reply.
                    if (statusChanged.get()) {
                        statusChanged.set(false);
                        currentStatus = nextStatus;
                    }
                    // After sending, currentStatus is kept and waitingResponse blocks a resend, so
                    // each state sends its request once per reply cycle.
                    switch (currentStatus) {
                        case option:
                            LogUtils.d("RtspClient", "option");
                            String option = new Request().doOption();
                            sendBytes(option.getBytes());
                            break;
                        case describe:
                            LogUtils.d("RtspClient", "describe");
                            String describe = new Request().doDescribe();
                            sendBytes(describe.getBytes());
                            // castType is set at send time, so the play reply later reports the
                            // cast type of the last announce sent.
                            castType = 1;
                            break;
                        case announce:
                            LogUtils.d("RtspClient", "announce");
                            String announce = new Request().doAnnounce(Constant.ssrc);
                            sendBytes(announce.getBytes());
                            castType = 0;
                            break;
                        case setup:
                            LogUtils.d("RtspClient", "setup");
                            String setup = new Request().doSetup();
                            sendBytes(setup.getBytes());
                            break;
                        case play:
                            LogUtils.d("RtspClient", "play");
                            String play = new Request().doPlay(Constant.session);
                            sendBytes(play.getBytes());
                            break;
                        // Idle state: nothing is sent here, and the heartbeat timer handles
                        // keep-alive.
                        case active:
                            break;
                        case teardown:
                            LogUtils.d("RtspClient", "teardown");
                            String teardown = new Request().doTeardown(Constant.session);
                            sendBytes(teardown.getBytes());
                            break;
                        case bye:
                            LogUtils.d("RtspClient", "bye");
                            String bye = new Request().doBye(Constant.session);
                            sendBytes(bye.getBytes());
                            break;
                        case fileAnnounce:
                            LogUtils.d("RtspClient", "fileAnnounce");
                            String fileAnnounce = new Request().doFileAnnounce(Constant.session);
                            sendBytes(fileAnnounce.getBytes());
                            break;
                        case fileSetup:
                            LogUtils.d("RtspClient", "doFileSetup");
                            String fileSetup = new Request().doFileSetup(Constant.session);
                            sendBytes(fileSetup.getBytes());
                            break;
                        case filePlay:
                            LogUtils.d("RtspClient","filePlay  Constant.openSelf "+ Constant.openSelf);
                            String filePlay = new Request().doFilePlay(Constant.ftpremotefilepath);
                            sendBytes(filePlay.getBytes());
                            // The flag is cleared once the file play request has been handed to
                            // sendBytes.
                            Constant.openSelf = false;
                            break;
                        case cameraAnnounce:
                            LogUtils.d("RtspClient", "cameraAnnounce");
                            castType = 2;
                            String cameraAnnounce = new Request().doCameraAnnounce(Constant.session);
                            sendBytes(cameraAnnounce.getBytes());
                            break;
                        case touchAnnounce:
                            LogUtils.d("RtspClient", "touchAnnounce");
                            String touchAnnounce = new Request().doTouchAnnounce(Constant.session);
                            sendBytes(touchAnnounce.getBytes());
                            break;
                        case touchSetup:
                            LogUtils.d("RtspClient", "remoteControllSetup");
                            String remoteSetup = new Request().doSetup();
                            sendBytes(remoteSetup.getBytes());
                            break;
                        case moderatorControl:
                            LogUtils.d("RtspClient", "moderatorControl");
                            String moderatorControl = new Request().doModeratorControl(controlCode, controlMode);
                            sendBytes(moderatorControl.getBytes());
                            break;
                    }
                }
                // select blocks until a key is ready, then pollSelector sleeps 20 ms before the
                // loop checks stopped again.
                pollSelector();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Locks the same monitor as the notify methods, so shutdown does not overlap a listener
        // callback that runs under that lock.
        synchronized (this){
            LogUtils.e("RtspClient", "shutdown  ");
            // -1 marks the cast as stopped for any code that reads castType after shutdown.
            castType = -1;
            if(isConnected()) {
                try {
                    if(selector != null){
                        selector.close();
                    }
                    if(channel != null) {
                        channel.finishConnect();
                        channel.close();
                    }
                    LogUtils.e("RtspClient", "端口关闭成功 "+isConnected());
                } catch (Exception ex) {
                    LogUtils.e("RtspClient", "端口关闭错误:"+isConnected());
                }finally {
                    channel = null;
                    selector = null;
                }
            }else {
                LogUtils.e("RtspClient", "通道为空或者没有连接上");
                try {
                    if(selector != null){
                        selector.close();
                    }
                    if(channel != null) {
                        channel.finishConnect();
                        channel.close();
                    }
                    LogUtils.e("RtspClient", "端口关闭成功 "+isConnected());
                } catch (Exception ex) {
                    LogUtils.e("RtspClient", "端口关闭错误:"+isConnected());
                }finally {
                    channel = null;
                    selector = null;
                }
                // Both branches close and null the selector and channel; only a channel that was
                // not connected at shutdown also reports error 2.
                notifyError(2);
            }
        }
    }

    /**
     * 轮询Selector
     * 由selector判断key是否是 连接事件， 如果是连接事件， 表明通道建立， 可以通讯
     **/
    private void pollSelector(){

        // A null selector, from a failed open or after shutdown, makes this return without the 20
        // ms sleep.
        try {
           if(selector == null) {
               return;
           }
           // A count of 0 means no key was ready (for example after a wakeup); it is logged and
           // the run loop tries again.
           int select = selector.select();
            // 如果select的返回值为0则记录日志，回到外层循环重新select
            if (select > 0) {
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The key is removed from the selected set first, so it is reported again only
                    // if it becomes ready again.
                    it.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    try {
                        if (key.isConnectable()) {
                            // 试图连接或者已经连接上服务端
                            connect(key);
                        } else if (key.isReadable()) {
                            /*
                             * 异步读取
                             */
                            read(key);
                        }
                        // Message 36 is sent for every valid selected key that is handled without
                        // an exception, including keys that were only ready for writing.
                        notifyMessage(36);
                    } catch (Exception ex) {
                        // A failing key is cancelled, the rest of this batch is skipped and the
                        // run loop ends.
                        key.cancel();
                        stopped.set(true);
                        // 通知错误
                        error(ex);
                        break;
                    }
                }
            }else {
               LogUtils.e("RtspClient", "select == "+select);
            }
    } catch (Exception e) {
        e.printStackTrace();
        error(e);
    }
        // The pause keeps the loop from spinning when select returns at once.
        SystemClock.sleep(20);
    }

    /**
     * 向服务端发送请求数据
     * @param data 请求数据
     **/
    void sendBytes(byte[] data) {
        // Null or empty data is ignored and leaves waitingResponse unchanged.
        if (data == null || data.length < 1) {
            return;
        }

        // The buffer is filled and flipped under its lock, so only data from one call is in it
        // when write runs.
        synchronized (writeBuffer) {
            ((Buffer) writeBuffer).clear();
            writeBuffer.put(data);
            ((Buffer) writeBuffer).flip();

        try {
            write();
            // Set only when write returns without throwing; a disconnected channel returns
            // normally from write, so the flag is set there too.
            waitingResponse = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
    }

    @Override
    public void write() throws IOException {
        // Writes once from the flipped writeBuffer. When the channel is not connected, it reports
        // error 2 instead of throwing.
        if (isConnected()) {
            try {
                channel.write(writeBuffer);
            } catch (IOException e) {
                // sendBytes then leaves waitingResponse as it was.
                throw e;
            }
        } else {
            LogUtils.e("RtspClient", "通道为空或者没有连接上");
            notifyError(2);
        }
    }

    /**
     * Read only at the start of run, so it must be set before the thread starts to affect which
     * message is sent.
     */
    public void setReconnect(boolean isReconnecting) {
        this.reconnecting = isReconnecting;
    }

    public void setEventListener(IRtspEvent listener) {
        this.eventListener = listener;
    }
    /**
     * 处理Response的事件
     * @param response 解析后的响应
     **/
    private synchronized void notifyResponse(Response response) {
        if (eventListener != null) {
            eventListener.onRtspResponse(response);
        }
    }

    /**
     * 处理Message事件
     * @param message 消息编号
     **/
    private synchronized void notifyMessage(int message) {
        if (eventListener != null) {
            eventListener.onRtspMessage(message);
        }
    }

    /**
     * 处理错误事件
     * @param error 错误编号
     **/
    final synchronized void notifyError(int error) {
        if (eventListener != null) {
            eventListener.onRtspError(error);
        }
    }

}
