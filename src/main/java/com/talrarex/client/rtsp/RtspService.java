/*
 * Android bound service that runs one screen-cast session to a receiver at Constant.serverip: an
 * RTSP control session (RtspClient), a TCP media sender (ConnectionEvents) that StreamController
 * feeds, and an RtcpClient status monitor. rtspTask and reConnectTask open sessions; RtspClient
 * reports back through onRtspMessage and onRtspError, and the TCP sender reports through
 * onConnected and onDisConnected. sessionStatus tracks the RTSP side and recordStatus the TCP
 * side, and streaming starts only once both are connected. Timeouts, reconnect attempts and
 * deferred starts are Runnables on mainHandler, so cancelling means removing them there. Callers
 * bind, call setListener and initProjection, then connect.
 */
package com.talrarex.client.rtsp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.R;
import com.talrarex.client.activity.ScreenMainActivity;
import com.talrarex.client.broadcast.BroadcastHelper;
import com.talrarex.client.camera2.activity.Camera2WirelessActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.entity.ModeratorControlEvent;
import com.talrarex.client.notification.NotificationHelper;
import com.talrarex.client.ping.CastDelayService;
import com.talrarex.client.rtcp.RtcpClient;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.listener.OnRtcpReadListener;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;
import com.talrarex.client.rtsp.event.IRtspEvent;
import com.talrarex.client.sender.ConnectionEvents;
import com.talrarex.client.sender.listener.OnSenderListener;
import com.talrarex.client.stream.StreamController;
import com.talrarex.client.utils.AppExecutors;
import com.talrarex.client.utils.IpAddressUtils;
import com.talrarex.client.view.toast.ToastCustom;

import java.net.InetSocketAddress;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import media.screencast.sdk.encode.video.MediaCodecEncoder;

public class RtspService extends Service implements OnSenderListener,IRtspEvent, OnRtcpReadListener {
    final static String TAG = RtspService.class.getSimpleName();

    /**
     * Shared lifecycle for sessionStatus and recordStatus; rtspTask, reConnectTask and
     * startRecordTcp only act from init or stop, so connecting and connected block a second start.
     */
    public enum Status {
        init,
        connecting,
        connected,
        stop
    }

    /**
     * Binding from the same process hands clients this service instance directly, so callers
     * invoke its public methods without IPC.
     */
    public class LocalBinder extends Binder {
        public RtspService getService() {
            return RtspService.this;
        }
    }


    /**
     * Callback to the bound UI; onMessage and onError get the same integer codes this service
     * posts, and onRtcpResponse relays each RtcpClient read.
     */
    public interface RtspListener {
        void onResponse(Response response);

        void onRtcpResponse(RtcpResponse response);

        void onMessage(int message);

        void onError(int postMessage);
    }

    /**
     * Main-thread handler that holds every timeout and retry Runnable; release clears all of them
     * at once.
     */
    private Handler mainHandler;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private RtspClient rtspClient;
    public Status recordStatus;
    /**
     * RTSP session state, separate from recordStatus, which follows the TCP media sender.
     */
    private Status sessionStatus;
    RtspListener listener;
    private final IBinder binder = new LocalBinder();
    private BroadcastHelper broadcastHelper;
    /**
     * Updated only for CONNECTIVITY_CHANGE broadcasts; false means no local address was found.
     */
    private boolean networkAvailable  = true;
    private boolean isReconnecting = false;
    /**
     * True while the 16 s give-up countdown after an RTSP error is pending; it keeps a second
     * error from starting another countdown or relaunching the loading screen.
     */
    private boolean isCountDownReconnection = false;
    /**
     * Last code passed to onRtspError; the stop tasks report it only if recording is still on when
     * they fire.
     */
    private int lastErrorCode = -1;
    /**
     * True from onCreate or connect until the first session replies (message 18 or 36) or a cast
     * is requested; while true, errors retry without the countdown, and the stop tasks always
     * report 2.
     */
    private boolean isFirstConnect = false;
    /**
     * Set by connect while its 5 s stopConnectTask is pending; onRtspError skips relaunching the
     * loading screen while it is true.
     */
    private boolean isStopTaskScheduled = false;
    public boolean isRecording = false;
    /** 1 : reverse, 0 : recording, -1: stop */
    int castType = -1;
    public boolean reverseStarted;
    private RtcpClient rtcpMonitor;
    MediaProjection mediaProjection;
    CountDownTimer countDownTimer = null;
    private StreamController streamController;
    private ConnectionEvents tcpSender;
    /**
     * Registered on mediaProjection only in onConnected and unregistered in stopRecording or
     * stopMediaProjection; it stays null until a connected session starts capture.
     */
    private MediaProjection.Callback projectionCallback;

    public void sendModeratorControl(int controlType, int controlStatus) {
        // The log line prints controlStatus under the controlType label.
        LogUtils.d(TAG, " setModeratorControl controlType "+controlStatus);
        if (rtspClient!=null){
            rtspClient.requestModeratorControl(controlType, controlStatus);
        }
    }

    public void setCastType(int castType) {
        this.castType = castType;
    }

    /**
     * 处理消息回调
     *
     */
    final void postMessage(int message) {
        // Message 20 (logged elsewhere as streaming started) cancels the connect timeout and
        // promotes the service to foreground on an executor thread; every message, 20 included, is
        // still forwarded to the listener.
        LogUtils.d(TAG,"postMassage == "+message);
        if(message == 20){
            removeStopConnectTask();
            AppExecutors.getInstance().getExecutor().execute(() -> {
                startForegroundNotification(RtspService.this);
            });
        }
        if (listener != null){
            listener.onMessage(message);
        }
    }

    /**
     * Builds the notification through the NotificationHelper singleton with the receiver name and
     * status 0, then starts foreground with it.
     */
    static void startForegroundNotification(RtspService rtspService) {
        NotificationHelper.getInstance(rtspService).setDeviceName(Constant.RECEIVER_DEVICES_NAME);
        NotificationHelper.getInstance(rtspService).updateStatus(0,true);
        NotificationHelper.getInstance(rtspService).buildNotification();
        rtspService.startForeground(10086, NotificationHelper.getInstance(rtspService).notification);

    }

    /**
     * EventBus subscribers below are matched by tag and delivered only after onCreate registers
     * this service; each is a thin bridge to a request on rtspClient, dropped when no client
     * exists.
     */
    @Subscriber(tag = "bye")
    public void handleBye(String msg) {
        requestBye();
    }

    @Subscriber(tag = "DlnaStateUpdate")
    public void handleDlnaState(String msg) {
        // Re-sends status through rtcpMonitor with responseCode UPDATE.
        updateResponseCode(ResponseCodeStatus.UPDATE);
    }

    @Subscriber(tag = "reverse")
    public void handleReverse(String msg) {
        requestReverse();
    }

    @Subscriber(tag = "ServerInfo")
    public void handleServerInfo(String msg) {
        if (rtspClient!=null){
            rtspClient.requestFileAnnounce();
        }
    }

    @Subscriber(tag = "openRemoteFilePath")
    public void handleRemoteFilePath(String msg) {
        if (rtspClient!=null){
            rtspClient.requestFilePlay();
        }
    }

    @Subscriber(tag = "RemoteMouse")
    public void handleRemoteMouse(String msg) {
        if (rtspClient!=null) {
            rtspClient.requestTouchAnnounce();
        }
    }

    @Subscriber(tag = "OpenRemoteAudio")
    public void handleOpenRemoteAudio(String msg) {
        // Audio status is a process-wide static on RtcpStatus, so setting it before
        // updateResponseCode makes the next status send carry it.
        RtcpStatus.audioStatus = AudioStatus.OPEN;
        updateResponseCode(ResponseCodeStatus.UPDATE);
    }

    @Subscriber(tag = "setModeratorControl")
    public void setModeratorControl(ModeratorControlEvent event) {
        LogUtils.d(TAG, " setModeratorControl controlType "+event.getControlStatus());
        if (rtspClient!=null){
            rtspClient.requestModeratorControl(event.getControlType(), event.getControlStatus());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConnecting() {
        LogUtils.e(TAG, "onConnecting ...");
    }

    /**
     * Called when the TCP media sender connects; it cancels the connect timeouts and any pending
     * reconnect or session task.
     */
    @Override
    public void onConnected() {
        recordStatus = Status.connected;
        mainHandler.removeCallbacks(stopConnectCountDownTask);
        removeStopConnectTask();
        mainHandler.removeCallbacks(reConnectTask);
        mainHandler.removeCallbacks(rtspTask);
        // Capture starts only when the RTSP session is also connected; otherwise message 17 later
        // sees recordStatus connected and posts 20.
        if(sessionStatus ==Status.connected){
            // rtsp is started already, so just notify start capture
            isRecording = true;
            LogUtils.d(TAG, " startRecording ");
            if(streamController !=null){
                streamController.start();
            }
            if (mediaProjection != null) {
                projectionCallback =new MediaProjectionCallback(this);
                mediaProjection.registerCallback(projectionCallback, null);
            }
            // The screen-state receiver is created once per capture; stopRecording nulls it so the
            // next connect registers a fresh one.
            if(broadcastHelper==null){
                broadcastHelper = new BroadcastHelper(this);
                broadcastHelper.register(new ScreenStateListener(this));
            }
            startService(new Intent(this, CastDelayService.class));
            isReconnecting =false;
        }
        postMessage(24);
        // The main activity is brought forward with LoadingStatus 1 on every sender connect, even
        // when capture did not start.
        startMainActivity();
        isCountDownReconnection =false;
        LogUtils.i(TAG, "rtsp Status.connected reConnect", isReconnecting);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, ScreenMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LoadingStatus", 1);
        startActivity(intent);
    }

    @Override
    public void onNetGood() {
        LogUtils.i(TAG, "onNetGood");
        ToastCustom.showToast(this,getString(R.string.network_good));
    }

    @Override
    public void onNetBad() {
        LogUtils.i(TAG, "onNetBad");
        ToastCustom.showToast(this,getString(R.string.network_bad));
    }

    @Override
    public void onPublishFail() {
        LogUtils.e(TAG, "onPublishFail");
        postError(1);
    }

    /**
     * Sets up the threads and receiver the rest of the service relies on; state starts at init for
     * both RTSP and TCP so the first rtspTask or startRecordTcp can proceed.
     */
    @Override
    public void onCreate() {
        LogUtils.d(TAG, "onCreate");
        EventBus.getDefault().register(this);
        mainHandler = new Handler();
        // Worker thread used only for tcpStopTask, so closing the TCP sender happens off the main
        // thread.
        workerThread = new HandlerThread("NetWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        isFirstConnect = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        filter.addAction("android.net.ethernet.STATE_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(connectivityReceiver, filter);
        sessionStatus = recordStatus = Status.init;
    }

    /**
     * Among the registered actions only CONNECTIVITY_CHANGE is acted on; the others arrive and are
     * ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                if (IpAddressUtils.getLocalAddress() !=null) {
                    networkAvailable = true;
                } else {
                    networkAvailable = false;
                }
                markStoppedIfOffline(RtspService.this);
            }
        }
    };

    /**
     * Losing the network marks both sides stopped so that the next posted rtspTask or
     * reConnectTask is allowed to build a new client; regaining it changes no status.
     */
    static void markStoppedIfOffline(RtspService rtspService) {
        if (!rtspService.networkAvailable) {
            rtspService.sessionStatus = Status.stop;
            rtspService.recordStatus = Status.stop;
        }
    }


    /**
     * EventBus is unregistered first so no subscriber runs during teardown; stopRecording runs
     * before release because release stops recording only while isRecording is true.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        NotificationHelper.getInstance(this).cancelNotification();
        stopForeground(true);
        stopSelf();
        if (broadcastHelper!=null){
            broadcastHelper.unregister();
            broadcastHelper =null;
        }
        // The null check keeps a second call, for example via message 21, from unregistering the
        // receiver twice.
        if (connectivityReceiver!=null){
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        stopRecording();
        release();
        LogUtils.d(TAG, "onDestroy");
    }



    /**
     * Synchronized with release and the reconnect block; clearing isReconnecting marks the failed
     * attempt over before the normal error path runs.
     */
    private synchronized void postError(int result) {
        LogUtils.i(TAG,"postError == "+result);
        isReconnecting = false;
        onRtspError(result);
    }


    /**
     * Error path for the RTSP session: the client is detached and closed so it can send no more
     * events, then the session is marked stopped so reConnectTask may rebuild it.
     */
    @Override
    public void onRtspError(int errorCode) {
        LogUtils.e(TAG, "onRtspError = "+errorCode);
        sessionStatus = Status.stop;
        if (rtspClient != null) {
            rtspClient.setEventListener(null);
            rtspClient.close();
            rtspClient = null;
        }
        mainHandler.removeCallbacks(rtspTask);
        mainHandler.removeCallbacks(reConnectTask);
        // Reverse mode is reset to -1 before the castType 0 check, so a single error takes at most
        // one of the two branches.
        if (castType == 1){
            castType = -1;
            if (listener!=null) {
                listener.onMessage(38);
            }
        }
        LogUtils.e(TAG, "onRtspError = castType", +castType);
        if (castType == 0) {
            LogUtils.e(TAG, "onRtspError = stopRecording" );
            stopRecording();
        }
        // Errors on a session that already replied start the 16000 ms give-up timer once; for
        // example, an error at 0 ms retries at 3000 ms, and unless message 20 or 34 cancels
        // stopConnectCountDownTask, it fires at 16000 ms.
        if (!isFirstConnect) {
            LogUtils.e(TAG, "onRtspError 设置重连");
            synchronized (RtspService.this) {
                LogUtils.e(TAG,"setReConnect == "+errorCode);
                lastErrorCode =errorCode;
                if (!isCountDownReconnection){
                    isCountDownReconnection =true;
                    mainHandler.postDelayed(stopConnectCountDownTask,15000+1000);
                    // With connect's 5 s timer pending, the loading screen is left to that flow;
                    // otherwise the main activity is brought up with LoadingStatus 0.
                    if(!isStopTaskScheduled){
                        Intent intent = new Intent(this, ScreenMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("LoadingStatus", 0);
                        startActivity(intent);
                    }
                    LogUtils.e(TAG,"stopConnectTask == "+errorCode,"isCountDownReconnection == "+isCountDownReconnection);
                }
            }
        }
        LogUtils.e(TAG, "onRtspError = isFirstConnect" , isFirstConnect);
        // A retry is scheduled after every error; each failing retry comes back here and queues
        // the next, so attempts repeat every 3 s until a session connects or release clears the
        // handler.
        mainHandler.postDelayed(reConnectTask,3000);
    }

    /**
     * Dispatch for integer codes from RtspClient; some codes only cancel timers, and most of the
     * rest are re-posted to the listener unchanged.
     */
    @Override
    public void onRtspMessage(int message) {
        switch (message) {
            case 25:
                removeStopConnectTask();
                break;
            // Each RTCP (re)start replaces any existing monitor, so at most one RtcpClient stays
            // live and reports to readDataSuccess.
            case 34: {
                LogUtils.d(TAG, "MESSAGE_RECONNECT_RTCP");
                mainHandler.removeCallbacks(stopConnectCountDownTask);
                if (rtcpMonitor!=null){
                    rtcpMonitor.disconnect();
                    rtcpMonitor =null;
                }
                rtcpMonitor = new RtcpClient();
                rtcpMonitor.connect(this);
                break;
            }
            case 20: {
                LogUtils.d(TAG, "MESSAGE_STREAMING_STARTED");
                postMessage(20);
                mainHandler.removeCallbacks(stopConnectCountDownTask);
                if (rtcpMonitor!=null){
                    rtcpMonitor.disconnect();
                    rtcpMonitor =null;
                }
                rtcpMonitor = new RtcpClient();
                rtcpMonitor.connect(this);
                break;
            }
            case 21: {
                LogUtils.d(TAG, "MESSAGE_STREAMING_STOPPED");
                // Message 21 tears the whole service down through onDestroy rather than
                // stopService.
                onDestroy();
                break;
            }
            case 19: {
                LogUtils.d(TAG, "MESSAGE_REVERSE_STARTED");
                postMessage(19);
                break;
            }
            // Logged as RTSP connect; if the TCP sender connected first, streaming is announced
            // here, which covers either arrival order.
            case 17: {
                sessionStatus = Status.connected;
                if (recordStatus == Status.connected) {
                    removeStopConnectTask();
                    postMessage(20);
                }
                LogUtils.d(TAG, "MESSAGE_RTSP_CONNECT isFirstConnect" , isFirstConnect);
                break;
            }
            // Logged as RTSP reconnect: the new session is marked connected, further retries are
            // cancelled, and setRePlay gets castType so a cast running before the drop can be
            // resumed.
            case 18: {
                isFirstConnect = false;
                mainHandler.removeCallbacks(reConnectTask);
                sessionStatus = Status.connected;
                if (rtspClient!=null){
                    isRecording = false;
                    rtspClient.setReconnect(false);
                    rtspClient.setRePlay(castType);
                }
                removeStopConnectTask();
                // With no cast active, a reconnect is reported as message 20 only when
                // Constant.isConnectUI is set.
                if (Constant.isConnectUI && castType == -1){
                    postMessage(20);
                }
                LogUtils.d(TAG, "MESSAGE_RTSP_RECONNECT isFirstConnect " + " isReconnection" , isFirstConnect,isCountDownReconnection);
                break;
            }

            case 40: {
                LogUtils.d(TAG, "MESSAGE_VISIBILITY_REMOTE_CONTROL");
                postMessage(40);
                break;
            }

            case 39: {
                LogUtils.d(TAG, "MESSAGE_VISIBILITY_DOCUMENT_FILE");
                postMessage(39);
                break;
            }

            case 32: {
                LogUtils.d(TAG, "MESSAGE_RTSP_SERVER_BUSY");
                postMessage(32);
                break;
            }
            case 33:
                postMessage(33);
                break;
            case 22: {
                // 开始录屏推流
                mainHandler.postDelayed(startRecordTask,100);
                break;
            }
            case 37: {
                removeStopConnectTask();
                break;
            }
            case 23:
                postMessage(23);
                break;
            // Ends first-connect handling; with no cast active and a countdown pending, it clears
            // the flag and the 5 s timer and shows the main screen, but stopConnectCountDownTask
            // stays queued.
            case 36:
                isFirstConnect = false;
                if (castType == -1){
                    if(isCountDownReconnection){
                        isCountDownReconnection = false;
                        removeStopConnectTask();
                        startMainActivity();
                    }
                }
                break;
            case 49:
                LogUtils.d(TAG, "MESSAGE_VISIBILITY_REMOTE_CAMERA");
                postMessage(49);
                break;
            case 41: {
                LogUtils.d(TAG, "MESSAGE_CAMERA_START");
                Intent intent = new Intent(this, Camera2WirelessActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }

        }

    }

    @Override
    public void onRtspResponse(Response response) {
        if (listener!=null){
            listener.onResponse(response);
        }
    }

    /**
     * START_STICKY lets the system restart the service with a null intent, which the null check
     * skips; a rotation extra other than -1 rebuilds the encoder unless the cast is paused.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("rotation", -1) != -1
                && RtcpStatus.rtspStatus != RtspStatus.IS_CAST_PAUSE) {
            restartMediaCodec();
        }
        return START_STICKY;
    }

    @Override
    public void readDataSuccess(RtcpResponse response) {
        if (listener!=null){
            listener.onRtcpResponse(response);
        }

    }
    @Override
    public void readDataFail() {

    }
    /**
     * Entry point for a new connection: rtspTask runs on the next main-loop pass, and if nothing
     * cancels stopConnectTask within 5000 ms it reports error 2 and releases.
     */
    public void connect(){
        isFirstConnect = true;
        mainHandler.post(rtspTask);
        LogUtils.d(TAG,"removeCallbacks connectSuccessRemoveTask");
        // Clearing first makes repeated connect calls restart the 5 s window instead of queueing
        // several timeouts.
        removeStopConnectTask();
        mainHandler.postDelayed(stopConnectTask,5000);//失败回调
        isStopTaskScheduled =true;
    }

    /**
     * Cancels connect's 5 s timeout; called on each success path (sender connected, streaming
     * started, messages 17, 18, 25, 37).
     */
    public void removeStopConnectTask() {
        LogUtils.d(TAG,"removeCallbacks removeStopConnectTask");
        isStopTaskScheduled =false;
        mainHandler.removeCallbacks(stopConnectTask);
    }

    /**
     * Reconnect variant of rtspTask; it marks the client as reconnecting and sets isReconnecting,
     * and the status guard makes a retry that fires during a connecting or connected session do
     * nothing.
     */
    private Runnable reConnectTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG,"requestReConnect Start");
            if (sessionStatus == Status.init || sessionStatus == Status.stop) {
                sessionStatus = Status.connecting;
                String uri = "lrtsp://" + Constant.serverip;
                if (rtspClient != null) {
                    rtspClient.setEventListener(null);
                    rtspClient.close();
                    rtspClient = null;
                }
                // The local address with port 0 lets the socket take any free port on that
                // interface.
                rtspClient = new RtspClient(
                        new InetSocketAddress(Constant.serverip, Constant.PORT_RTSP),
                        new InetSocketAddress(IpAddressUtils.getLocalAddress(), 0),
                        uri);
                rtspClient.setReconnect(true);
                rtspClient.setEventListener(RtspService.this);
                rtspClient.start();
                isReconnecting = true;
                LogUtils.d(TAG, "requestReConnect reConnect" , isReconnecting);
            }
        }
    };

    /**
     * First-connect task; same guard and client rebuild as reConnectTask, without the reconnect
     * flag.
     */
    private Runnable rtspTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG,"rtspTask start");
            if (sessionStatus == Status.init || sessionStatus == Status.stop) {
                sessionStatus = Status.connecting;
                String uri = "lrtsp://" + Constant.serverip;
                // The old client's listener is cleared before closing so its closing events cannot
                // call back into this service.
                if (rtspClient != null) {
                    rtspClient.setEventListener(null);
                    rtspClient.close();
                    rtspClient = null;
                }
                rtspClient = new RtspClient(
                        new InetSocketAddress(Constant.serverip, Constant.PORT_RTSP),
                        new InetSocketAddress(IpAddressUtils.getLocalAddress(), 0),
                        uri);
                rtspClient.setEventListener(RtspService.this);
                rtspClient.start();
            }
        }
    };

    private Runnable startRecordTask = new Runnable() {
        @Override
        public void run() {
            startRecordTcp();
        }
    };

    /**
     * Connect timeout: picks the error code, returns the UI to the main activity and releases the
     * session; for example a first attempt always reports 2, and a later one reports lastErrorCode
     * only while isRecording is still true.
     */
    private Runnable stopConnectTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG,"stopConnectTask runnable");
            if (listener!=null){
                if (isFirstConnect){
                    listener.onError(2);
                }else{
                    if (isRecording){
                        listener.onError(lastErrorCode);
                    }else{
                        listener.onError(2);
                    }
                }
            }
            startMainActivity();
            release();
        }
    };

    /**
     * Same outcome as stopConnectTask for the 16 s reconnect window, but it first cancels that 5 s
     * task so the failure is not reported twice.
     */
    private Runnable stopConnectCountDownTask = new Runnable() {
        @Override
        public void run() {
            removeStopConnectTask();
            LogUtils.d(TAG,"stopConnectTaskCountDown runnable");
            if (listener!=null){
                if (isFirstConnect){
                    listener.onError(2);
                }else{
                    if (isRecording){
                        listener.onError(lastErrorCode);
                    }else{
                        listener.onError(2);
                    }
                }
            }
            startMainActivity();
            release();
        }
    };

    /**
     * Full session shutdown: removeCallbacksAndMessages(null) drops every pending retry, timeout
     * and start task, so nothing reconnects after release. Teardown is sent only on a connected
     * client; the session ends stopped, and listeners get message 21. castType and recordStatus
     * are left as they are.
     */
    public synchronized void release() {
        isFirstConnect = false;
        isStopTaskScheduled =false;
        if (isRecording) {
            stopRecording();
            LogUtils.d(TAG, "release  stopRecording");
        }
        if (mainHandler!=null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (rtcpMonitor!=null) {
            rtcpMonitor.disconnect();
            rtcpMonitor =null;
        }
        isReconnecting = false;
        if (rtspClient != null) {
            rtspClient.setEventListener(null);
            if (rtspClient.isConnected()) {
                rtspClient.requestTeardown();
            }
            if (rtspClient!=null) {
                rtspClient.stopTimer();
            }
            rtspClient = null;
        }
        this.sessionStatus = Status.stop;
        postMessage(21);
        LogUtils.d(TAG, "release  reConnect" , isReconnecting);
    }

    public void setListener(RtspListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before startRecordTcp or onConnected can stream, since both skip StreamController
     * work while it is null; each call replaces the projection and controller.
     */
    public void initProjection(int resultCode, Intent data) {
        LogUtils.d(TAG,"setStreamController resultCode=="+resultCode);
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        streamController = new StreamController(mediaProjection);
    }

    public boolean hasMediaProjection(){
        return mediaProjection!=null;
    }

    static void setMediaProjection(RtspService service, MediaProjection projection) {
        service.mediaProjection = projection;
    }

    /**
     * Ends the screen cast from the app: the stream stops, the projection is given up and the
     * receiver gets BYE.
     */
    public void stopMediaProjection() {
        // The projection is kept in a local because stopRecording on API 33+ nulls
        // mediaProjection, and this method still has to stop it.
        MediaProjection projection = mediaProjection;
        stopRecording();
        if (projection != null) {
            if (projectionCallback != null) {
                projection.unregisterCallback(projectionCallback);
            }
            projection.stop();
        }
        mediaProjection = null;
    }

    /** PlayerActivity shows the receiver's screen ("PlayerCode" 0). */
    public void playerStarted() {
        reverseStarted = true;
    }

    /** PlayerActivity closed ("PlayerCode" 1). */
    public void playerStopped() {
        // The BYE also resets castType to -1.
        reverseStarted = false;
        requestBye();
    }
    /**
     * Opens the TCP media sender only from init or stop; isRecording is set at once, before
     * onConnected or onDisConnected reports the outcome.
     */
    public void startRecordTcp() {
        LogUtils.i(TAG,"startRecord tcp");
        if (this.recordStatus == Status.init  || this.recordStatus == Status.stop) {
            LogUtils.i(TAG,"startRecord tcp  start");
            this.recordStatus = Status.connecting;
            tcpSender = new ConnectionEvents(Constant.serverip,Constant.PORT_TCP);
            tcpSender.setListener(this);
            tcpSender.connect();
            LogUtils.d(TAG, "setRecordSender");
            // The sender is handed to StreamController here, but streaming itself starts in
            // onConnected.
            if (streamController != null) {
                streamController.setSender(tcpSender);
            }
            isRecording = true;
        }
    }

    /**
     * Resets the shared MediaCodecConfig values and stops CastDelayService on every call;
     * recordStatus and isRecording change only when a StreamController exists, and BYE is always
     * requested.
     */
    public void stopRecording() {
        MediaCodecConfig.orientation = 0;
        MediaCodecConfig.RECEIVER_DEVICES_SHOW_COUNT = 0;
        MediaCodecConfig.resetConfig();
        LogUtils.i(TAG,"stopRecording ");
        stopService(new Intent(this, CastDelayService.class));
        if (streamController != null) {
            LogUtils.i(TAG,"stopRecording  stop");
            if(broadcastHelper!=null){
                broadcastHelper.unregister();
                broadcastHelper = null;
            }
            recordStatus = Status.stop;
            streamController.stop();
            isRecording = false;
        }
        requestBye();
        // On API 33+ the projection reference is dropped, so hasMediaProjection turns false and
        // initProjection is needed before the next cast; older versions keep it.
        if (Build.VERSION.SDK_INT >= 33) {
            if (mediaProjection != null) {
                // the callback is only registered once the session is connected
                if (projectionCallback != null) {
                    mediaProjection.unregisterCallback(projectionCallback);
                }
                mediaProjection = null;
            }
        }
    }

    /**
     * Runs on the worker thread; removing before posting in onDisConnected keeps at most one close
     * queued.
     */
    private Runnable tcpStopTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.i(TAG, "tcpStopRunnable");
            if (tcpSender != null) {
                tcpSender.close();
                tcpSender = null;
            }
        }
    };

    /**
     * TCP sender loss is handled as RTSP error 3, which closes the session and schedules a
     * reconnect, before the sender is closed and recording stops.
     */
    @Override
    public void onDisConnected() {
        LogUtils.i(TAG,"onDisConnected");
        postError(3);
        if (workerHandler != null) {
            workerHandler.removeCallbacks(tcpStopTask);
            workerHandler.post(tcpStopTask);
        }
        LogUtils.i(TAG,"onDisConnected stopRecording");
        stopRecording();
    }


    /**
     * The code is stored in the static RtcpStatus even with no monitor, so a later monitor send
     * can pick it up.
     */
    public void updateResponseCode(ResponseCodeStatus responseCodeStatus) {
        RtcpStatus.responseCode = responseCodeStatus;
        if (rtcpMonitor!=null){
            rtcpMonitor.sendStatus();
        }
    }

    /**
     * pushAudio is passed unchanged as the muted flag, so true mutes the stream.
     */
    public void setRemoteAudio(boolean pushAudio) {
        if (streamController!=null) {
            streamController.setAudioMuted(pushAudio);
        }
    }

    public void requestMouseControl() {
        if (rtspClient!=null){
            rtspClient.requestTouchAnnounce();
        }
    }

    /**
     * Sets castType 0 so that an RTSP error stops recording and a reconnect (message 18) replays
     * this cast mode.
     */
    public void requestPlay() {
        isFirstConnect = false;
        castType = 0;
        LogUtils.d(TAG, " requestPlay ");
        if (rtspClient!=null){
            rtspClient.requestAnnounce();
        }
    }

    /**
     * Sets castType 1; onRtspError resets it and reports message 38 when this reverse session
     * fails.
     */
    public void requestReverse(){
        isFirstConnect = false;
        castType = 1;
        LogUtils.d(TAG, " reversePlay ");
        if (rtspClient!=null){
            rtspClient.requestDescribe();
        }
    }

    public void requestCamera() {
        if (rtspClient!=null){
            rtspClient.requestCameraAnnounce();
        }
    }

    /**
     * castType returns to -1 even with no client, which turns off the replay and per-error cast
     * handling.
     */
    public void requestBye() {
        LogUtils.d(TAG, " requestBye ");
        castType = -1;
        if (rtspClient!=null){
           rtspClient.requestBye();
        }
    }

    /**
     * isRecording also decides whether release stops recording and which code the stop tasks
     * report.
     */
    public void resumeRecording() {
        isRecording = true;
        if (streamController!=null){
            streamController.resume();
        }
        LogUtils.i(TAG, "resumeRecording ");
    }

    public void pauseRecording() {
        isRecording = false;
        if (streamController!=null){
            streamController.pause();
        }
        LogUtils.i(TAG, "pauseRecording ");
    }

    /**
     * Applies the current MediaCodecConfig size, rate and bitrate to the shared encoder, but only
     * while a StreamController exists. API 33+ reconfigures in place; older versions stop and
     * reset a running encoder, then set every parameter and the frame listener again before start.
     */
    public void restartMediaCodec() {
        LogUtils.d(TAG,"Config reStartMediaCodec");
        if(streamController!=null) {
            if (Build.VERSION.SDK_INT >= 33) {
                ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).reconfigure(MediaCodecConfig.screen_w,
                        MediaCodecConfig.screen_h, MediaCodecConfig.VIDEO_FPS, MediaCodecConfig.KEY_BIT_RATE);
            } else {
                if (((MediaCodecEncoder) MediaCodecEncoder.getInstance()).isRunning()) {
                    ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).stop();
                    ((MediaCodecEncoder) MediaCodecEncoder.getInstance()).reset();
                }
                MediaCodecEncoder codecEncoder = (MediaCodecEncoder) MediaCodecEncoder.getInstance();
                codecEncoder.setResolution(MediaCodecConfig.screen_w, MediaCodecConfig.screen_h);
                codecEncoder.setBitRate(MediaCodecConfig.KEY_BIT_RATE);
                codecEncoder.setFrameRate(MediaCodecConfig.VIDEO_FPS);
                codecEncoder.setIFrameInterval(MediaCodecConfig.KEY_I_FRAME_INTERVAL);
                codecEncoder.setEncodedFrameListener(streamController);
                codecEncoder.start();
            }
        }
    }
}
