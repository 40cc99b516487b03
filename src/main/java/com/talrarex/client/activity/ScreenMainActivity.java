/*
 * Runs the main screen of a casting client. It finds receivers on the local Wi-Fi through NSD and
 * DLNA, turns a typed, scanned or NFC-read code into a server address, and binds RtspService to
 * open a session. As the service reports progress, it moves between a connect screen, a waiting
 * screen and a running screen. Session state is split between fields here and static fields on
 * Constant and RtcpStatus, which RTSP and RTCP callbacks and local actions both update. Cast
 * requests go through pendingCastMode and requestCastMode, which may wait for a moderator event.
 * disconnect undoes the session: overlays, touch server, DLNA, binding and shared fields.
 */
package com.talrarex.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.gardelia.dlna.util.DlnaUtils;
import com.liulishuo.filedownloader.FileDownloader;
import com.lxj.xpopup.core.BasePopupView;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.adapter.NsdServiceAdapter;
import com.talrarex.client.aircontroller.activity.AirControllerActivity;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.broadcast.NetworkStateListener;
import com.talrarex.client.broadcast.WiFiReceiver;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.constant.MediaCodecConfig;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.entity.FunctionMenu;
import com.talrarex.client.entity.NfcInfo;
import com.talrarex.client.notification.NotificationHelper;
import com.talrarex.client.notification.NotificationPermissionHelper;
import com.talrarex.client.ota.AppUpdateManager;
import com.talrarex.client.ota.CheckUpdateCallback;
import com.talrarex.client.ota.bean.JsonBeanList;
import com.talrarex.client.ota.utils.CheckStorageHelper;
import com.talrarex.client.ota.utils.PackageUtils;
import com.talrarex.client.ping.CastDelayService;
import com.talrarex.client.reverse.PlayerActivity;
import com.talrarex.client.reverse.server.TouchServer;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.AudioStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.rtcp.status.NotesStatus;
import com.talrarex.client.rtcp.status.PptStatus;
import com.talrarex.client.rtcp.status.ResponseCodeStatus;
import com.talrarex.client.rtcp.status.RtspStatus;
import com.talrarex.client.rtcp.status.ScreenStatus;
import com.talrarex.client.rtcp.status.model.RtcpResponse;
import com.talrarex.client.rtsp.Response;
import com.talrarex.client.rtsp.RtspService;
import com.talrarex.client.utils.AppExecutors;
import com.talrarex.client.utils.ClickUtils;
import com.talrarex.client.utils.IpAddressUtils;
import com.talrarex.client.utils.IpCodec;
import com.talrarex.client.utils.StateHolder;
import com.talrarex.client.utils.WifiUtils;
import com.talrarex.client.utils.net.NetworkType;
import com.talrarex.client.view.DownloadProgressButton;
import com.talrarex.client.view.dialog.CastingLoadDialog;
import com.talrarex.client.view.dialog.ConnectErrorDialog;
import com.talrarex.client.view.dialog.MainInputDialog;
import com.talrarex.client.view.dialog.PermissionRequestDialog;
import com.talrarex.client.view.dialog.RequestDialog;
import com.talrarex.client.view.dialog.SwitchWifiDialog;
import com.talrarex.client.view.toast.ToastCustom;
import com.talrarex.client.view.xfloatview.permission.AllFilesPermission;
import com.talrarex.client.view.xpopup.LoadingWindow;
import com.talrarex.client.view.xpopup.PrivacyTipsWindow;
import com.talrarex.client.view.xpopup.UpdateTipWindow;
import com.talrarex.client.whiteboard.WhiteboardView;
import com.talrarex.client.widget.ClassicsHeader;
import com.talrarex.client.wifi.AirGoServiceDiscovery;
import com.talrarex.client.wifi.ConnectivityHolder;
import com.talrarex.client.wifi.WifiConnector;

import app.dlna.DlnaManager;
import app.dlna.core.model.DeviceEntry;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Main activity of the client. It also serves as its own click listener, Wi-Fi state listener,
 * update-check callback and touch listener for dragging the floating pen menu.
 */
public class ScreenMainActivity extends BaseActivity implements View.OnClickListener, NetworkStateListener,
        CheckUpdateCallback, View.OnTouchListener {
    static final String TAG = ScreenMainActivity.class.toString();
    /**
     * Requested in onCreate. The boolean result is handed to an UpdateCheckObserver, so whatever
     * follows from it waits until the user has answered this prompt.
     */
    private static final String[] REQUIRED_PERMISSIONS = {"android.permission.BLUETOOTH",
            "android.permission.WAKE_LOCK", "android.permission.CHANGE_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE", "android.permission.CHANGE_WIFI_MULTICAST_STATE"};
    private TextView tvRunningDeviceName;
    private NsdServiceAdapter nsdAdapter;
    /**
     * Time of the back press that last showed the exit hint. onKeyDown finishes the activity only
     * if the next press comes within 2000 ms of it.
     */
    private long lastBackPressTime;
    private RequestDialog moderatorRequestDialog;
    private CastingLoadDialog castingLoadDialog;
    /**
     * Set when the location request in requestWifiPermissions is refused, which stops that method
     * from asking again. onStart clears it, so each return to the foreground may ask once more.
     */
    boolean locationPermissionDenied;
    /**
     * Taken from the bound service's LocalBinder in onServiceConnected and cleared in disconnect
     * after release. Most callers check it for null because a callback can arrive after teardown.
     */
    private RtspService rtspService;
    /**
     * Created when a screen cast starts, either on the direct path or after capture consent. The
     * end-cast button or disconnect stops it.
     */
    private TouchServer touchServer;
    /**
     * Connection data from an NFC tag or from the setNfcInfo event. It is cleared once streaming
     * starts, and also when an error with code 1, 2, 4 or 5 arrives.
     */
    private NfcInfo nfcInfo;
    private com.liulishuo.filedownloader.BaseDownloadTask downloadTask;
    /**
     * Local file the update APK is downloaded to. It is set by downloadApk and saved as
     * SP_APK_PATH just before install.
     */
    String apkPath;
    private UpdateTipWindow updateTipWindow;
    private CastScreenStatus castScreenStatus;
    /**
     * Result of bindProcessToNetwork in onCreate. onNetworkTypeChanged removes the binding only
     * while this is true.
     */
    private boolean processBoundToNetwork;
    /**
     * Floating pen menu added to the WindowManager while casting; null when not shown.
     * updateOverlayMenu and showWhiteboard both dereference it, so they must run only while it
     * exists.
     */
    private View overlayMenuView;
    private ImageView btnSetting;
    private WhiteboardView whiteboardView;
    private ImageView btnNfc;
    private WindowManager windowManager;
    private ImageView btnScan;
    private WindowManager.LayoutParams overlayMenuParams;
    private ImageView ivWifi;
    private ImageView ivConnectHint;
    private TextView tvSsid;
    private TextView tvStatusTips;
    private TextView tvDeviceName;
    TextView btnConnect;
    EditText etShareCode;
    private RelativeLayout layoutBaseCast;
    private RelativeLayout layoutScreenCast;
    private RelativeLayout layoutReverseCast;
    private WindowManager.LayoutParams whiteboardParams;
    private LinearLayout layoutCastOptions;
    /**
     * Last raw touch position while the pen menu is dragged, in screen pixels; paired with
     * touchLastY.
     */
    private int touchLastX;
    private LinearLayout layoutDlna;
    private int touchLastY;
    private LinearLayout layoutDocument;
    private LinearLayout layoutRemoteControl;
    /**
     * Set when a storage permission request is refused. onResume refreshes DLNA and clears it once
     * the permission has been granted, for example from the system settings.
     */
    private boolean storagePermissionDenied;
    private LinearLayout layoutDisconnect;
    /**
     * Receiver capabilities learned from RTSP messages 39, 40 and 49. disconnect replaces it with
     * a fresh instance so that one receiver's features do not carry over to the next.
     */
    private FunctionMenu functionMenu;
    private RecyclerView rvDevices;
    private RelativeLayout layoutWaiting;
    /**
     * Cast mode the user picked, kept while a moderator decision is pending.
     * handleModeratorControlEvent reads it, and dispatchCastMode resets it to 0 after every call.
     */
    private int pendingCastMode;
    private RelativeLayout layoutConnect;
    private RelativeLayout layoutRunning;
    /**
     * Screen count from the receiver's last ACTIVE response. Full-screen toggling does nothing
     * while it is 1 or less.
     */
    private int tvCount;
    private RefreshLayout refreshLayout;
    private ImageView ivFullScreen;
    /**
     * Stream Uri from an ACTION_SEND intent. It is kept until a session exists, then handed to
     * sendSharedFile, which clears it.
     */
    private Uri sharedFileUri;
    private ImageView btnControlCasting;
    private PrivacyTipsWindow privacyTipsWindow;
    private ImageView btnStopCasting;
    /**
     * DLNA renderers seen so far. onResponse scans it once the receiver name arrives, because a
     * renderer can be found before that name is known.
     */
    List<DeviceEntry> dlnaDevices = new ArrayList<>();
    /**
     * Registered in requestWifiPermissions and unregistered in onStop. A null value means nothing
     * is registered, which lets the next onResume register it again.
     */
    private WiFiReceiver wifiReceiver = null;
    /**
     * Created in onCreate. requestWifiPermissions and the connect button do nothing while it is
     * still null.
     */
    private com.tbruyelle.rxpermissions3.RxPermissions rxPermissions = null;
    /**
     * True while the battery optimisation screen is open. It holds back requestWifiPermissions so
     * that two system prompts do not stack; result 105 clears it and retries the Wi-Fi request.
     */
    private boolean requestingBatteryExemption = false;
    /**
     * Lets refreshDlna act at most once per connection; disconnect clears it.
     */
    private boolean dlnaRefreshed = false;
    /**
     * True while the screen-capture consent activity (request 101) is open. onRtcpResponse drops
     * packets meanwhile, so receiver status cannot start or stop a cast before the user answers.
     */
    private boolean isAuthorizing = false;
    /**
     * Whether RtspService is bound. Connect paths check it to avoid binding twice, and disconnect
     * unbinds only when it is set.
     */
    private boolean serviceConnected = false;
    /**
     * startRtspConnect opens a session only while this is start. Message 20 sets stop; message 21,
     * onError and resetCastStatus put it back to start.
     */
    private Status status = Status.start;
    private boolean isPaused = false;
    /**
     * Discovered receivers behind nsdAdapter. It is written only inside the handler callback,
     * which runs on the main thread.
     */
    private final List<NsdServiceInfo> nsdServices = new ArrayList<>();
    /**
     * Code typed into the input box. The connect button upper-cases it first, and it is cleared
     * when it cannot be turned into an address.
     */
    String shareCode = "";
    /**
     * True from resolveNsdService until a resolve result arrives or the 5 s timeout fires. A
     * success arriving after the timeout finds it false and is discarded.
     */
    private boolean isNsdResolving = false;
    /**
     * Set when the session first reports streaming. The screen-cast button clears it before asking
     * for overlay permission, and result 104 continues into a cast only while it is false.
     */
    private boolean streamingStarted = false;
    private BasePopupView mainInputPopup = null;
    private BasePopupView switchWifiPopup = null;
    private BasePopupView connectErrorPopup = null;
    private BasePopupView permissionPopup = null;
    /**
     * Limits the battery-optimisation prompt to one per activity instance.
     */
    private boolean askBatteryExemption = true;
    /**
     * Lets showRunningScreen add the pen menu once per cast. The end-cast button and disconnect
     * set it back to true.
     */
    private boolean canShowOverlayMenu = true;
    /**
     * Main-thread handler that serialises discovery events. Message 1 adds or replaces a found
     * service, 2 removes a lost one, and 3 is a delayed clear used by Wi-Fi changes and refreshes.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        @SuppressLint("NotifyDataSetChanged")
        public boolean handleMessage(Message message) {
            int what = message.what;
            int index = -1;
            // Stays 1 when a found service matches an existing entry exactly. In that case the
            // handler returns before touching the list.
            int unchanged = 1;
            if (what != 1) {
                if (what == 2) {
                    NsdServiceInfo lost = (NsdServiceInfo) message.obj;
                    LogUtils.i("NsdServiceInfo", "NSD_LOST = " + lost.getServiceName());
                    // Removes only the first entry with the same service name. A name that is not
                    // listed changes nothing.
                    for (int i = 0; i < ScreenMainActivity.this.nsdServices.size(); i++) {
                        NsdServiceInfo info = ScreenMainActivity.this.nsdServices.get(i);
                        if (ObjectUtils.equals(lost.getServiceName(), info.getServiceName())) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        ScreenMainActivity.this.nsdServices.remove(index);
                        ScreenMainActivity.this.nsdAdapter.removeAt(index);
                        ScreenMainActivity.this.nsdAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
                // Delayed clear scheduled by Wi-Fi state changes and refreshes. It runs only if no
                // service was found before it fired, because a found service cancels it.
                if (what == 3) {
                    LogUtils.i("NsdServiceInfo", "NSD_REFRESH timeout, clear");
                    if (ScreenMainActivity.this.nsdServices.size() > 0) {
                        ScreenMainActivity.this.nsdServices.clear();
                        ScreenMainActivity.this.nsdAdapter.setList(ScreenMainActivity.this.nsdServices);
                        ScreenMainActivity.this.nsdAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A pending clear means a refresh is under way. The first result cancels the clear
                // and drops the stale entries, so the list is rebuilt from fresh results instead
                // of being emptied later. Example: a refresh at time t posts message 3 for t+3000;
                // a service found at t+1500 clears the old list and is then added alone.
                if (ScreenMainActivity.this.handler.hasMessages(3)) {
                    LogUtils.i("NsdServiceInfo", "NSD_REFRESH, clear");
                    ScreenMainActivity.this.handler.removeMessages(3);
                    ScreenMainActivity.this.nsdServices.clear();
                }
                NsdServiceInfo found = (NsdServiceInfo) message.obj;
                LogUtils.i("NsdServiceInfo", "NSD_FOUND = " + found.getServiceName());
                if (!ScreenMainActivity.this.nsdServices.contains(found)) {
                    // The second line of the service name identifies the device (a one-line name is its
                    // own id); an entry with the same id is replaced unless it is the very same service
                    // on the same host.
                    String[] parts = found.getServiceName().split("\n");
                    String deviceId = parts.length > 1 ? parts[1] : found.getServiceName();
                    // Scans for the first entry with the same device id. If both hosts are known
                    // and the name and host address match, the entry is kept and nothing changes.
                    // Otherwise position stays at the match and the new info replaces that entry.
                    // Example: names Room/A1/1234 and Room2/A1/5678, one per line, share id A1, so
                    // index 0 is replaced.
                    int position = 0;
                    while (true) {
                        if (position < ScreenMainActivity.this.nsdServices.size()) {
                            NsdServiceInfo info = ScreenMainActivity.this.nsdServices.get(position);
                            String[] infoParts = info.getServiceName().split("\n");
                            if (!ObjectUtils.equals(deviceId, infoParts.length > 1 ? infoParts[1] : info.getServiceName())) {
                                position++;
                                continue;
                            }
                            if (info.getHost() != null && found.getHost() != null) {
                                if (info.getServiceName().equals(found.getServiceName())
                                        && info.getHost().getHostAddress().equals(found.getHost().getHostAddress())) {
                                    break;
                                }
                            } else {
                                // With a host missing on either side, the match is replaced
                                // without comparing addresses.
                                index = position;
                            }
                        } else {
                            // index is still -1 here, because it is set only on a path that breaks
                            // out of the loop. Reaching the end of the list therefore means
                            // append.
                            position = index;
                        }
                        unchanged = 0;
                        break;
                    }
                    if (unchanged != 0) {
                        return false;
                    }
                    // A replacement keeps the old position, so the device's row does not jump in
                    // the list.
                    if (position >= 0) {
                        ScreenMainActivity.this.nsdServices.remove(position);
                        ScreenMainActivity.this.nsdServices.add(position, found);
                    } else {
                        ScreenMainActivity.this.nsdServices.add(found);
                    }
                    ScreenMainActivity.this.nsdAdapter.setList(ScreenMainActivity.this.nsdServices);
                    ScreenMainActivity.this.nsdAdapter.notifyDataSetChanged();
                    return false;
                }
            }
            return false;
        }
    });
    private boolean isFullScreen = false;
    private int castMode = -1;
    private int overlayMode = 0;
    /**
     * Handles the pen menu buttons. The mode button opens the whiteboard when it is closed;
     * otherwise it flips between the colour row (mode 1) and the close-only row (mode 2). Picking
     * a colour sets the stroke and collapses to mode 2. Close removes the whiteboard and returns
     * to mode 0.
     */
    private View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id != R.id.pen_mode) {
                switch (id) {
                    case R.id.pen_close:
                        {
                            if (ScreenMainActivity.this.whiteboardView != null) {
                                ScreenMainActivity.this.windowManager.removeView(ScreenMainActivity.this.whiteboardView);
                                ScreenMainActivity.this.whiteboardView = null;
                            }
                            ScreenMainActivity.this.overlayMode = 0;
                            break;
                        }
                    case R.id.pen_color_black:
                        {
                            // Colour buttons are made visible only in mode 1. That mode is reached
                            // only after the whiteboard has been opened, and closing it returns to
                            // mode 0.
                            ScreenMainActivity.this.whiteboardView.setStrokeColor("#000000");
                            ScreenMainActivity.this.overlayMode = 2;
                            break;
                        }
                    case R.id.pen_color_blue:
                        {
                            ScreenMainActivity.this.whiteboardView.setStrokeColor("#0000FF");
                            ScreenMainActivity.this.overlayMode = 2;
                            break;
                        }
                    case R.id.pen_color_red:
                        {
                            ScreenMainActivity.this.whiteboardView.setStrokeColor("#FF0000");
                            ScreenMainActivity.this.overlayMode = 2;
                            break;
                        }
                    case R.id.pen_color_white:
                        {
                            ScreenMainActivity.this.whiteboardView.setStrokeColor("#FFFFFF");
                            ScreenMainActivity.this.overlayMode = 2;
                            break;
                        }
                    case R.id.pen_color_yellow:
                        {
                            ScreenMainActivity.this.whiteboardView.setStrokeColor("#FFFF00");
                            ScreenMainActivity.this.overlayMode = 2;
                            break;
                        }
                    default:
                        break;
                }
            } else if (ScreenMainActivity.this.overlayMode == 0) {
                // showWhiteboard itself sets mode 2, and the assignment below repeats that value.
                ScreenMainActivity.showWhiteboard(ScreenMainActivity.this);
                ScreenMainActivity.this.overlayMode = 2;
            } else {
                if (ScreenMainActivity.this.overlayMode == 1) {
                    ScreenMainActivity.this.overlayMode = 2;
                } else if (ScreenMainActivity.this.overlayMode == 2) {
                    ScreenMainActivity.this.overlayMode = 1;
                }
                ScreenMainActivity.this.updateOverlayMenu();
            }
            ScreenMainActivity.this.updateOverlayMenu();
        }
    };
    /**
     * Pending 5 s resolve timeout. It is removed when a resolve succeeds.
     */
    private Runnable resolveTimeoutRunnable = null;
    /**
     * Tracks DLNA renderers reported by DlnaManager. The renderer on the connected receiver's host
     * becomes the active one and the DLNA button is shown. UI changes are posted with
     * runOnUiThread.
     */
    DlnaManager.RendererListener rendererListener = new DlnaManager.RendererListener() {
        @Override
        public void onRendererAdded(DeviceEntry device) {
            LogUtils.i("InitDLNA", "findDevicesAdd == " + device.toString(), device.getDevice().getDisplayString());
            LogUtils.i("InitDLNA", "findDevicesAdd == " + Constant.deviceName);
            if (!ScreenMainActivity.this.dlnaDevices.contains(device)) {
                ScreenMainActivity.this.dlnaDevices.add(device);
                ScreenMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A renderer is selected only if its descriptor host is the server address
                        // and isTargetDevice accepts it. Other DLNA devices on the network are
                        // recorded but never selected.
                        if (((RemoteDeviceIdentity) device.getDevice().getIdentity()).getDescriptorURL().getHost()
                                .equals(Constant.serverip)
                                && ScreenMainActivity.isTargetDevice(ScreenMainActivity.this, device)) {
                            DlnaManager.getInstance(XbhApplication.getAppContext()).setRenderer(device);
                            ScreenMainActivity.this.layoutDlna.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public void onRendererRemoved(DeviceEntry device) {
            LogUtils.i("InitDLNA", "findDevicesRemove == " + device.toString());
            ScreenMainActivity.this.dlnaDevices.remove(device);
            ScreenMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the receiver's own renderer clears the selection. Removing other
                    // devices leaves the selected renderer and the button alone.
                    if (((RemoteDeviceIdentity) device.getDevice().getIdentity()).getDescriptorURL().getHost()
                            .equals(Constant.serverip)) {
                        DlnaManager.getInstance(XbhApplication.getAppContext()).setRenderer(null);
                        ScreenMainActivity.this.layoutDlna.setVisibility(View.GONE);
                    }
                }
            });
        }
    };
    /**
     * The connect paths start this binding with BIND_AUTO_CREATE. On connection the listener is
     * attached before startRtspConnect, so the callbacks from that connect reach this activity.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtils.i(ScreenMainActivity.TAG, "mRtspService onServiceConnected ");
            ScreenMainActivity.this.serviceConnected = true;
            ScreenMainActivity.this.rtspService = ((RtspService.LocalBinder) binder).getService();
            ScreenMainActivity.this.rtspService.setListener(ScreenMainActivity.this.rtspListener);
            ScreenMainActivity.startRtspConnect(ScreenMainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The process hosting the service went away. The flag is cleared so a later connect
            // binds again, and the connect screen is shown.
            LogUtils.i(ScreenMainActivity.TAG, "onServiceDisconnected ");
            ScreenMainActivity.this.serviceConnected = false;
            ScreenMainActivity.showConnectScreen(ScreenMainActivity.this);
        }
    };
    /**
     * Receives session events from RtspService. onMessage codes and the status replies in
     * onResponse are handled on the UI thread. onRtcpResponse filters on the calling thread first,
     * then applies receiver state on the UI thread.
     */
    private RtspService.RtspListener rtspListener = new RtspService.RtspListener() {
        @Override
        public void onMessage(int code) {
            ScreenMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every code first hides the loading popup, whatever it means.
                    ScreenMainActivity.this.hideLoadingPopup();
                    switch (code) {
                        // Receiver busy. disconnect(true) also forgets the server address, so the
                        // next attempt must resolve it again.
                        case 32:
                            {
                                LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_RTSP_SERVER_BUSY");
                                ToastCustom.showToast(ScreenMainActivity.this, ScreenMainActivity.this.getString(R.string.receiver_busy));
                                ScreenMainActivity.this.disconnect(true);
                                ScreenMainActivity.this.hideLoadingPopup();
                                ScreenMainActivity.this.dismissCastingDialog();
                                break;
                            }
                        // Session closed by the receiver: disconnect, forget the address and
                        // return to the connect screen.
                        case 33:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage MESSAGE_RTSP_CLOSE ");
                            ScreenMainActivity.this.disconnect(true);
                            ScreenMainActivity.this.dismissCastingDialog();
                            ScreenMainActivity.showConnectScreen(ScreenMainActivity.this);
                            break;
                        // Stops casting through the end-cast button, so the overlay and touch
                        // teardown run exactly as for a user tap.
                        case 35:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_DISCONNECT_CASTING");
                            ScreenMainActivity.this.btnStopCasting.performClick();
                            break;
                        // Capture ended outside this screen. stopProjection acts only while the
                        // running screen is up.
                        case 48:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_MEDIA_PROJECTION_STOPPED");
                            ScreenMainActivity.this.stopProjection();
                            break;
                        case 49:
                            ScreenMainActivity.this.functionMenu.setSupportRemoteCamera(true);
                            break;
                        // Reverse cast is live. The player is opened with the current operate
                        // permission, and local state becomes THE_CAST with audio closed. The
                        // response code is then set to NOT_UPDATE.
                        case 19:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_REVERSE_STARTED");
                            ScreenMainActivity.this.dismissCastingDialog();
                            ScreenMainActivity.this.startActivity(new Intent(ScreenMainActivity.this, PlayerActivity.class)
                                    .putExtra("CouldOperate", Constant.couldOperate));
                            RtcpStatus.rtspStatus = RtspStatus.THE_CAST;
                            RtcpStatus.audioStatus = AudioStatus.CLOSE;
                            if (ScreenMainActivity.this.rtspService != null) {
                                ScreenMainActivity.this.rtspService.updateResponseCode(ResponseCodeStatus.NOT_UPDATE);
                            }
                            break;
                        case 20:
                            {
                                LogUtils.i(ScreenMainActivity.TAG, "onMessage MESSAGE_STREAMING_STARTED ");
                                ScreenMainActivity.this.sendSharedFile();
                                AppExecutors.getInstance().getIoExecutor()
                                        .execute(() -> ScreenMainActivity.this.reportWifiAddress());
                                ScreenMainActivity.this.hideLoadingPopup();
                                ScreenMainActivity.this.status = Status.stop;
                                ScreenMainActivity.this.showWaitingScreen();
                                // Sequence numbering restarts at 1 for the new session.
                                Constant.seq = 1;
                                ScreenMainActivity.this.streamingStarted = true;
                                ScreenMainActivity.this.requestOverlayPermission();
                                if (Constant.DLNARunning) {
                                    DlnaManager.getInstance(XbhApplication.getAppContext()).searchNetwork();
                                }
                                if (Constant.isFromNFC) {
                                    ScreenMainActivity.this.layoutScreenCast.performClick();
                                }
                                ScreenMainActivity.this.nfcInfo = null;
                                Constant.isFromNFC = false;
                                break;
                            }
                        // Streaming ended. status returns to start so the next binding can
                        // connect, and code 21 is posted on RtspErrorCode for other screens.
                        case 21:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage MESSAGE_STREAMING_STOPPED ");
                            EventBus.getDefault().post(Integer.valueOf(21), "RtspErrorCode");
                            ScreenMainActivity.this.status = Status.start;
                            ScreenMainActivity.showConnectScreen(ScreenMainActivity.this);
                            break;
                        case 23:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage MESSAGE_STREAMING_PAUSE");
                            break;
                        // Resume applies only if this side is paused, so a repeated resume message
                        // changes nothing.
                        case 24:
                            if (ScreenMainActivity.this.isPaused) {
                                ScreenMainActivity.this.isPaused = false;
                                ScreenMainActivity.this.showRunningScreen(ScreenMainActivity.this.isPaused, false);
                                RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                                LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_STREAMING_RESUME");
                            }
                            break;
                        case 25:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_RTSP_AUTH");
                            break;
                        // Share code rejected by the receiver.
                        case 37:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_RTSP_CODE_UNAVAILABLE");
                            ScreenMainActivity.this.showConnectError();
                            break;
                        // Reverse cast stopped: the dialog is closed and code 38 is posted on
                        // RtspErrorCode.
                        case 38:
                            LogUtils.i(ScreenMainActivity.TAG, "onMessage  MESSAGE_REVERSE_STOP");
                            ScreenMainActivity.this.dismissCastingDialog();
                            EventBus.getDefault().post(Integer.valueOf(38), "RtspErrorCode");
                            break;
                        case 39:
                            ScreenMainActivity.this.functionMenu.setSupportDocumentCast(true);
                            break;
                        case 40:
                            ScreenMainActivity.this.functionMenu.setSupportRemoteMouse(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // The DLNA check runs before the NOT_UPDATE return, so a receiver leaving DLNA playback is
        // noticed even when the response code is NOT_UPDATE.
        @Override
        public void onRtcpResponse(RtcpResponse response) {
            LogUtils.d("RtcpReadDataSuccess", response.toString());
            if (RtcpStatus.dlnaStatus == DlnaStatus.MATCHED && response.getDlnaStatus() == DlnaStatus.NOT_MATCH) {
                EventBus.getDefault().post("", "DlnaPlayStop");
            }
            if (response.getResponseCodeStatus() == ResponseCodeStatus.NOT_UPDATE) {
                return;
            }
            // While capture consent is pending, the packet is ignored and the code reset. Receiver
            // status therefore cannot start or stop a cast before the user answers.
            if (ScreenMainActivity.this.isAuthorizing) {
                LogUtils.d("RtcpReadDataSuccess  isAuthorizing", ScreenMainActivity.this.isAuthorizing);
                if (ScreenMainActivity.this.rtspService != null) {
                    ScreenMainActivity.this.rtspService.updateResponseCode(ResponseCodeStatus.NOT_UPDATE);
                }
                return;
            }
            ScreenMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isFullScreen is set to the opposite of the target, so toggleFullScreen flips
                    // it onto the target. Example: FULL_SCREEN sets false, the toggle sets true
                    // and shows ic_min. With one screen the toggle returns early, but screenStatus
                    // is still stored.
                    if (response.getScreenStatus() != RtcpStatus.screenStatus) {
                        ScreenMainActivity.this.isFullScreen = response.getScreenStatus() != ScreenStatus.FULL_SCREEN;
                        ScreenMainActivity.this.toggleFullScreen();
                        RtcpStatus.screenStatus = response.getScreenStatus();
                    }
                    if (response.getNotesStatus() != RtcpStatus.notesStatus) {
                        RtcpStatus.notesStatus = response.getNotesStatus();
                    }
                    if (response.getRtspStatus() != RtcpStatus.rtspStatus) {
                        LogUtils.d("RtcpReadDataSuccess", "rtcpResponse status is " + response.getRtspStatus());
                        // The receiver went back to plain connected. Whichever cast mode runs here
                        // is ended: 0 screen through the end button, 1 reverse through an event, 2
                        // camera through stopWirelessCamera.
                        if (response.getRtspStatus() == RtspStatus.CONNECTED) {
                            if (ScreenMainActivity.this.castMode == 0) {
                                ScreenMainActivity.this.btnStopCasting.performClick();
                            } else if (ScreenMainActivity.this.castMode == 1) {
                                LogUtils.d("RtcpReadDataSuccess", "RtspErrorCode");
                                EventBus.getDefault().post(Integer.valueOf(0), "RtspErrorCode");
                            } else if (ScreenMainActivity.this.castMode == 2) {
                                ScreenMainActivity.stopWirelessCamera(ScreenMainActivity.this);
                            }
                        } else if (response.getRtspStatus() == RtspStatus.IS_CAST) {
                            if (!ScreenMainActivity.this.isAuthorizing) {
                                if (RtcpStatus.rtspStatus == RtspStatus.IS_CAST_PAUSE) {
                                    ScreenMainActivity.this.isPaused = false;
                                    ScreenMainActivity.this.rtspService.resumeRecording();
                                    RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                                    ScreenMainActivity.this.showRunningScreen(ScreenMainActivity.this.isPaused, true);
                                } else {
                                    ScreenMainActivity.this.dispatchCastMode(1);
                                }
                            }
                        } else if (response.getRtspStatus() == RtspStatus.THE_CAST) {
                            ScreenMainActivity.this.startReverseCast();
                            if (ScreenMainActivity.this.rtspService != null) {
                                ScreenMainActivity.this.rtspService.updateResponseCode(ResponseCodeStatus.UPDATE);
                            }
                        } else if (response.getRtspStatus() == RtspStatus.IS_CAST_PAUSE) {
                            ScreenMainActivity.this.isPaused = true;
                            ScreenMainActivity.this.rtspService.pauseRecording();
                            RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
                            ScreenMainActivity.this.showRunningScreen(ScreenMainActivity.this.isPaused, true);
                        } else {
                            ScreenMainActivity.this.layoutDisconnect.performClick();
                        }
                        LogUtils.d("RtcpReadDataSuccess", response.getRtspStatus(), ScreenMainActivity.this.castMode);
                    }
                    // Remote audio is turned on when the receiver's audio status is CLOSE and
                    // turned off otherwise. The status is then stored as the local value.
                    if (response.getAudioStatus() == AudioStatus.CLOSE) {
                        if (ScreenMainActivity.this.rtspService != null) {
                            ScreenMainActivity.this.rtspService.setRemoteAudio(true);
                        }
                    } else if (ScreenMainActivity.this.rtspService != null) {
                        ScreenMainActivity.this.rtspService.setRemoteAudio(false);
                    }
                    RtcpStatus.audioStatus = response.getAudioStatus();
                    if (ScreenMainActivity.this.rtspService != null) {
                        ScreenMainActivity.this.rtspService.updateResponseCode(ResponseCodeStatus.NOT_UPDATE);
                    }
                }
            });
        }

        // Handles RTSP replies and ignores them once unbound. A 406 shows the error if a share
        // code was used, or else reopens the input in mode 1, keeping the server address. A 401
        // shows the error and forgets the address. Other replies may carry the receiver name or an
        // ACTIVE connection with screen counts.
        @Override
        public void onResponse(Response response) {
            if (ScreenMainActivity.this.serviceConnected) {
                ScreenMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("406".equals(response.status)) {
                            LogUtils.i("STATUS_CODE_UNAVAILABLE", response.status);
                            ScreenMainActivity.this.hideLoadingPopup();
                            if (!TextUtils.isEmpty(Constant.shareCode)) {
                                ScreenMainActivity.this.showConnectError();
                            } else {
                                ScreenMainActivity.showMainInputDialog(ScreenMainActivity.this, 1);
                            }
                            ScreenMainActivity.this.disconnect(false);
                            return;
                        }
                        if ("401".equals(response.status)) {
                            ScreenMainActivity.this.hideLoadingPopup();
                            ScreenMainActivity.this.showConnectError();
                            ScreenMainActivity.this.disconnect(true);
                            return;
                        }
                        // Now that the receiver name is known, any renderer already found on its
                        // host is selected. This covers renderers that arrived before the name.
                        if (!TextUtils.isEmpty(response.device)) {
                            LogUtils.i("onResponse device == " + response.device);
                            Constant.RECEIVER_DEVICES_NAME = response.device;
                            for (DeviceEntry deviceEntry : ScreenMainActivity.this.dlnaDevices) {
                                if (((RemoteDeviceIdentity) deviceEntry.getDevice().getIdentity()).getDescriptorURL()
                                        .getHost().equals(Constant.serverip)
                                        && ScreenMainActivity.isTargetDevice(ScreenMainActivity.this, deviceEntry)) {
                                    DlnaManager.getInstance(XbhApplication.getAppContext()).setRenderer(deviceEntry);
                                    ScreenMainActivity.this.layoutDlna.setVisibility(View.VISIBLE);
                                }
                            }
                            NotificationHelper.getInstance(ScreenMainActivity.this)
                                    .setDeviceName(Constant.RECEIVER_DEVICES_NAME);
                            NotificationHelper.getInstance(ScreenMainActivity.this).postNotification();
                        } else if (!TextUtils.isEmpty(response.connection) && response.connection.equals("ACTIVE")) {
                            LogUtils.i("dev-onResponse showCount == " + response.showCount + " tvCount == "
                                    + response.tvcount);
                            // A new positive screen count resets the codec config. If that reports
                            // a change and the cast is not paused, the encoder is restarted. A
                            // count of 0 or less is ignored.
                            int currentShowCount = MediaCodecConfig.RECEIVER_DEVICES_SHOW_COUNT;
                            int showCount = response.showCount;
                            if (currentShowCount != showCount && showCount > 0) {
                                MediaCodecConfig.RECEIVER_DEVICES_SHOW_COUNT = showCount;
                                boolean resetConfig = MediaCodecConfig.resetConfig();
                                if (RtcpStatus.rtspStatus != RtspStatus.IS_CAST_PAUSE && resetConfig) {
                                    LogUtils.d("RtcpReadDataSuccess", RtcpStatus.rtspStatus);
                                    ScreenMainActivity.this.rtspService.restartMediaCodec();
                                }
                            }
                            ScreenMainActivity.this.tvCount = response.tvcount;
                            int shownCount = response.showCount;
                            // Example: tvcount 4 with showCount 4 shows ic_max, and showCount 1 of
                            // 4 shows ic_min. tvcount 1 shows the disabled icon and drops the
                            // click listener.
                            if (response.tvcount > 1) {
                                if (shownCount == ScreenMainActivity.this.tvCount) {
                                    ScreenMainActivity.this.ivFullScreen.setImageResource(R.drawable.ic_max);
                                } else {
                                    ScreenMainActivity.this.ivFullScreen.setImageResource(R.drawable.ic_min);
                                }
                                ScreenMainActivity.this.ivFullScreen.setOnClickListener(ScreenMainActivity.this);
                            } else {
                                ScreenMainActivity.this.ivFullScreen.setOnClickListener(null);
                                ScreenMainActivity.this.ivFullScreen.setImageResource(R.drawable.ic_min_disable);
                            }
                        }
                    }
                });
            }
        }

        // Any error resets the session. status becomes start, the code is posted on RtspErrorCode,
        // and on the UI thread everything is torn down and all RtcpStatus fields return to idle.
        // Codes 1, 2, 4 and 5 also drop NFC state and show the connect error; other codes end
        // without a dialog.
        @Override
        public void onError(int code) {
            LogUtils.e(ScreenMainActivity.TAG, "onError: " + code);
            ScreenMainActivity.this.status = Status.start;
            EventBus.getDefault().post(Integer.valueOf(code), "RtspErrorCode");
            ScreenMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenMainActivity.this.disconnect(true);
                    RtcpStatus.dlnaStatus = DlnaStatus.NOT_MATCH;
                    RtcpStatus.audioStatus = AudioStatus.CLOSE;
                    RtcpStatus.pptStatus = PptStatus.NOT_PAGE;
                    RtcpStatus.notesStatus = NotesStatus.CLOSE;
                    RtcpStatus.rtspStatus = RtspStatus.NOT_CONNECTED;
                    ScreenMainActivity.this.hideLoadingPopup();
                    ScreenMainActivity.this.dismissCastingDialog();
                    if (code == 1 || code == 2 || code == 4 || code == 5) {
                        Constant.isFromNFC = false;
                        ScreenMainActivity.this.nfcInfo = null;
                        ScreenMainActivity.this.showConnectError();
                    }
                }
            });
        }
    };
    LoadingWindow loadingWindow = null;
    /**
     * Pending 30 s timeout for the loading popup; at most one is queued.
     */
    private Runnable loadingTimeoutRunnable = null;
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScreenMainActivity.this.getResources().getDisplayMetrics();
            LogUtils.e("mConfigChangeReceiver", "ROTATION_0 - ROTATION_180");
        }
    };

    /**
     * Sets castMode to 1 even when no service is bound. If a reverse cast is already running it
     * returns before the dialog, so repeated THE_CAST packets do not request it again.
     */
    private void startReverseCast() {
        castMode = 1;
        RtspService service = rtspService;
        if (service != null) {
            if (service.reverseStarted) {
                return;
            }
            showCastingDialog();
            rtspService.requestReverse();
            RtcpStatus.rtspStatus = RtspStatus.THE_CAST;
        }
    }

    /**
     * Flips the full-screen flag, icon and RtcpStatus.screenStatus. It does nothing with one
     * screen or none. Callers report the change through updateResponseCode.
     */
    private void toggleFullScreen() {
        if (tvCount <= 1) {
            return;
        }
        if (isFullScreen) {
            isFullScreen = false;
            ivFullScreen.setImageResource(R.drawable.ic_max);
            RtcpStatus.screenStatus = ScreenStatus.NO_FULL_SCREEN;
        } else {
            isFullScreen = true;
            ivFullScreen.setImageResource(R.drawable.ic_min);
            RtcpStatus.screenStatus = ScreenStatus.FULL_SCREEN;
        }
    }

    /**
     * Does nothing when no casting dialog is held.
     */
    private void dismissCastingDialog() {
        CastingLoadDialog dialog = castingLoadDialog;
        if (dialog != null) {
            dialog.dismiss();
            castingLoadDialog = null;
        }
    }

    /**
     * Opens the RTSP session only while status is start, so a rebind during a live session does
     * not reconnect. The AES key, session and connection values are cleared first so nothing from
     * the last session is reused.
     */
    static void startRtspConnect(ScreenMainActivity activity) {
        if (activity.status == Status.start) {
            LogUtils.d(TAG, "shareCode:" + Constant.shareCode);
            LogUtils.d(TAG, "serverIp:" + Constant.serverip);
            Constant.aeskey = "";
            Constant.session = "";
            Constant.connection = "";
            RtspService service = activity.rtspService;
            if (service != null) {
                service.connect();
            }
        }
    }

    /**
     * The reference is kept if the dialog exists but is not showing.
     */
    private void dismissModeratorRequestDialog() {
        Dialog dialog = moderatorRequestDialog;
        if (dialog != null && dialog.isShowing()) {
            moderatorRequestDialog.dismiss();
            moderatorRequestDialog = null;
        }
    }

    /**
     * Ends the session and resets shared state. clearServerIp false keeps Constant.serverip for a
     * retry, as the 406 path does. true also removes the address from Constant.ips, so
     * prepareConnect will not treat it as a reused server next time.
     */
    final void disconnect(boolean clearServerIp) {
        // A cast's note-pen windows and touch link end with the session, as the end-cast button
        // ends them.
        View menuView = overlayMenuView;
        if (menuView != null) {
            windowManager.removeView(menuView);
            overlayMenuView = null;
        }
        WhiteboardView board = this.whiteboardView;
        if (board != null) {
            windowManager.removeView(board);
            this.whiteboardView = null;
        }
        TouchServer server = touchServer;
        if (server != null) {
            server.stopServer();
            touchServer = null;
        }
        canShowOverlayMenu = true;
        DlnaManager.getInstance(XbhApplication.getAppContext()).stop();
        stopService(new Intent(this, CastDelayService.class));
        // The listener is detached after release, so late callbacks from the released service do
        // not reach this screen.
        RtspService service = rtspService;
        if (service != null) {
            service.release();
            rtspService.setListener(null);
            rtspService = null;
        }
        // unbindService is called only when bound; unbinding a connection that is not bound
        // throws.
        if (serviceConnected) {
            serviceConnected = false;
            unbindService(serviceConnection);
        }
        NotificationHelper.getInstance(this).cancelNotification();
        // The share code is cleared even when the server address is kept.
        Constant.shareCode = "";
        if (clearServerIp) {
            Constant.ips.remove(Constant.serverip);
            Constant.serverip = "";
        }
        dlnaRefreshed = false;
        Constant.DLNARunning = false;
        Constant.isBaseProduct = false;
        functionMenu = new FunctionMenu();
        Constant.hasModeratorControl = false;
        Constant.couldOperate = true;
        LogUtils.i("isClearServerIp", clearServerIp, "Constant.shareCode = " + Constant.shareCode,
                "Constant.serverip = " + Constant.serverip);
    }

    /**
     * Stops any running discovery first, so only one listener is active. Found services go to the
     * IO executor, which looks up this device's Wi-Fi host name before posting message 1. Lost
     * services are posted as message 2 at once.
     */
    private void startNsdDiscovery() {
        stopNsdDiscovery();
        AirGoServiceDiscovery.getInstance(XbhApplication.getAppContext()).startDiscovery(new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                LogUtils.d("discoverServices onDiscoveryStarted ", serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtils.d("discoverServices onDiscoveryStopped ", serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                LogUtils.d("discoverServices onServiceFound ", serviceInfo.toString());
                AppExecutors.getInstance().getIoExecutor().execute(new Runnable() {
                    @Override
                    @SuppressLint("DefaultLocale")
                    public void run() {
                        // getIpAddress returns the IPv4 address with the first octet in the low
                        // byte. Example: 0x0A01A8C0 gives 192, 168, 1 and 10, that is
                        // 192.168.1.10.
                        int ipAddress = ((WifiManager) ScreenMainActivity.this.getApplicationContext()
                                .getSystemService("wifi")).getConnectionInfo().getIpAddress();
                        try {
                            // The lookup runs here, off the main thread, because getHostName may
                            // do a reverse DNS query.
                            InetAddress byName = InetAddress.getByName(String.format("%d.%d.%d.%d",
                                    Integer.valueOf(ipAddress & 0xff), Integer.valueOf(ipAddress >> 8 & 0xff),
                                    Integer.valueOf(ipAddress >> 16 & 0xff), Integer.valueOf(ipAddress >> 24 & 0xff)));
                            Constant.DEVICES_HOST_NAME = byName.getHostName();
                            Constant.DEVICES_HOST_ADDRESS = byName.getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        message.what = 1;
                        message.obj = serviceInfo;
                        // Posting to the handler moves the list update onto the main thread.
                        ScreenMainActivity.this.handler.sendMessage(message);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                LogUtils.d("discoverServices onServiceLost ", serviceInfo.toString());
                Message message = new Message();
                message.what = 2;
                message.obj = serviceInfo;
                ScreenMainActivity.this.handler.sendMessage(message);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LogUtils.d("discoverServices onStartDiscoveryFailed ", serviceType, errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtils.d("discoverServices onStopDiscoveryFailed ", serviceType, errorCode);
            }
        });
    }

    /**
     * Registers the Wi-Fi receiver only after privacy consent, and only when none is registered,
     * location was not refused this time, no battery prompt is open and no session is bound. On
     * grant, state changes reach this activity through its NetworkStateListener methods. On
     * refusal the flag blocks further requests and the settings dialog is offered.
     */
    @SuppressLint("CheckResult")
    private void requestWifiPermissions() {
        if (wifiReceiver == null && rxPermissions != null && !locationPermissionDenied
                && (Boolean) SharedPreferencesUtil.getData("is_agree", Boolean.FALSE) && !requestingBatteryExemption
                && !serviceConnected) {
            rxPermissions.request("android.permission.WAKE_LOCK", "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CHANGE_NETWORK_STATE",
                    "android.permission.CHANGE_WIFI_STATE").subscribe(granted -> {
                if (granted) {
                    locationPermissionDenied = false;
                    (wifiReceiver = new WiFiReceiver()).setNetworkStateListener(this);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                    filter.addAction("android.net.wifi.STATE_CHANGE");
                    registerReceiver(wifiReceiver, filter);
                } else {
                    locationPermissionDenied = true;
                    showPermissionDialog("android.permission.ACCESS_FINE_LOCATION", getString(R.string.location_permission_tips));
                }
            });
        }
    }

    /**
     * Replaces any open input dialog. The mode goes both to the dialog and to its listener; the
     * 406 path uses mode 1.
     */
    static void showMainInputDialog(ScreenMainActivity activity, int mode) {
        BasePopupView view = activity.mainInputPopup;
        if (view != null) {
            view.dismiss();
            activity.mainInputPopup = null;
        }
        BasePopupView inputDialog = new MainInputDialog(activity, mode)
                .setOnClickBottomListener(new MainInputClickListener(activity, mode));
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(activity);
        builder.hasBlurBg(false);
        builder.isDestroyOnDismiss(true);
        builder.hasShadowBg(Boolean.TRUE);
        builder.autoFocusEditText(true);
        builder.autoOpenSoftInput(Boolean.TRUE);
        builder.asCustom(inputDialog);
        activity.mainInputPopup = inputDialog.show();
    }

    /**
     * Adds a full-screen, non-focusable overlay for drawing. overlayMenuView must already be
     * attached, because it is removed and re-added on top. If windowManager is null, only the view
     * is created. overlayMode becomes 2 either way.
     */
    static void showWhiteboard(ScreenMainActivity activity) {
        activity.whiteboardView = new WhiteboardView(activity);
        if (activity.windowManager != null) {
            Point point = new Point();
            activity.windowManager.getDefaultDisplay().getSize(point);
            int x = point.x;
            int y = point.y;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            activity.whiteboardParams = params;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows behind it.
            // FLAG_NOT_FOCUSABLE keeps key input with the app below.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            params.gravity = Gravity.START | Gravity.TOP;
            params.format = PixelFormat.TRANSLUCENT;
            params.x = x;
            params.y = y;
            // Re-add the menu so that it stays above the whiteboard.
            activity.windowManager.removeView(activity.overlayMenuView);
            activity.windowManager.addView(activity.whiteboardView, activity.whiteboardParams);
            activity.windowManager.addView(activity.overlayMenuView, activity.overlayMenuParams);
        }
        activity.overlayMode = 2;
    }

    /**
     * Resolves a discovered service to an address and connects to it. With showLoading, a 5 s
     * timeout hides the popup and clears isNsdResolving, and a success arriving after that is
     * dropped. A failure shows the connect error.
     */
    final void resolveNsdService(NsdServiceInfo info, boolean showLoading) {
        isNsdResolving = true;
        if (showLoading) {
            showLoadingDialog(getString(R.string.connecting));
            Runnable timeout = resolveTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    ScreenMainActivity.this.isNsdResolving = false;
                    ScreenMainActivity.this.hideLoadingPopup();
                }
            };
            handler.postDelayed(timeout, 5000L);
        }
        AirGoServiceDiscovery.getInstance(XbhApplication.getAppContext()).resolveService(info, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                LogUtils.d("NsdServiceInfo onServiceResolved == " + serviceInfo);
                ScreenMainActivity.this.isNsdResolving = false;
                ScreenMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScreenMainActivity.this.hideLoadingPopup();
                        ScreenMainActivity.this.showConnectError();
                    }
                });
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (ScreenMainActivity.this.resolveTimeoutRunnable != null) {
                    ScreenMainActivity.this.handler.removeCallbacks(ScreenMainActivity.this.resolveTimeoutRunnable);
                    ScreenMainActivity.this.resolveTimeoutRunnable = null;
                }
                String hostAddress = serviceInfo.getHost().getHostAddress();
                LogUtils.d("NsdServiceInfo onServiceResolved == " + serviceInfo.getServiceName() + "--"
                        + serviceInfo.getServiceType() + "--" + hostAddress + "--" + serviceInfo.getPort());
                if (!ScreenMainActivity.this.isNsdResolving) {
                    LogUtils.d("NsdServiceInfo onServiceResolved == isNsdResolve", ScreenMainActivity.this.isNsdResolving);
                    return;
                }
                ScreenMainActivity.this.isNsdResolving = false;
                Constant.isFrom = false;
                ScreenMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A session bound in the meantime wins, and the resolved address is not
                        // used.
                        if (ScreenMainActivity.this.serviceConnected) {
                            LogUtils.d("NsdServiceInfo serviceConnected == ", ScreenMainActivity.this.serviceConnected);
                            return;
                        }
                        // The resolved host is an IP, so resolveServerIp stores it as the server
                        // address. A false result disconnects and forgets the address.
                        if (ScreenMainActivity.this.resolveServerIp(hostAddress, false)) {
                            ScreenMainActivity.this.prepareConnect();
                            ScreenMainActivity.this.bindService(new Intent(ScreenMainActivity.this, RtspService.class),
                                    ScreenMainActivity.this.serviceConnection, Context.BIND_AUTO_CREATE);
                        } else {
                            ScreenMainActivity.this.disconnect(true);
                            ScreenMainActivity.this.hideLoadingPopup();
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps the shared file's Uri. With a session it is sent now; otherwise message 20 sends it
     * once streaming starts.
     */
    private void handleSendIntent(Intent intent) {
        if ("android.intent.action.SEND".equals(intent.getAction())) {
            sharedFileUri = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (serviceConnected) {
                sendSharedFile();
            }
        }
    }

    /**
     * Stops any screen or reverse cast, then opens the upload screen if the file exists on disk,
     * or toasts if it does not. The Uri is cleared in both cases, so each shared file is offered
     * once.
     */
    private void sendSharedFile() {
        if (sharedFileUri != null) {
            int mode = this.castMode;
            if (mode == 0) {
                btnStopCasting.performClick();
            } else if (mode == 1) {
                EventBus.getDefault().post(Integer.valueOf(0), "RtspErrorCode");
            }
            FileInfo info = DlnaUtils.getFileInfo(this, sharedFileUri);
            if (info != null && new File(info.getFilePath()).exists()) {
                LogUtils.d(TAG, "fileInfo path is " + info.getFilePath());
                Intent intent = new Intent(this, FileUploadActivity.class);
                intent.putExtra("isSupportRemoteMouse", functionMenu.isSupportRemoteMouse());
                intent.putExtra("fileInfo", info);
                startActivity(intent);
            } else {
                ToastCustom.showToast(this, getResources().getString(R.string.file_not_exist));
            }
            sharedFileUri = null;
        }
    }

    /**
     * Opens the overlay settings with request 104. onActivityResult then starts a screen cast if
     * none has begun.
     */
    private void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + getPackageName())), 104);
        }
    }

    /**
     * Ends a remote camera cast: castMode goes back to -1, status becomes CONNECTED, and the
     * stopWirelessCamera event is posted.
     */
    static void stopWirelessCamera(ScreenMainActivity activity) {
        activity.castMode = -1;
        RtcpStatus.rtspStatus = RtspStatus.CONNECTED;
        EventBus.getDefault().post("", "stopWirelessCamera");
    }

    /**
     * Refreshes only on the first call after a connect, and only when a renderer is selected. The
     * flag is set either way, so a call made before the renderer exists uses up the refresh.
     */
    private void refreshDlna() {
        if (!dlnaRefreshed && DlnaManager.getInstance(XbhApplication.getAppContext()).getRenderer() != null) {
            DlnaManager.getInstance(XbhApplication.getAppContext()).refresh();
        }
        dlnaRefreshed = true;
    }

    /**
     * Reads the first record of the first NDEF message. Intents without NDEF extras are ignored.
     */
    private void readNfcIntent(Intent intent) {
        Parcelable[] parcelableArrayExtra = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
        if (parcelableArrayExtra != null) {
            NdefRecord record = ((NdefMessage) parcelableArrayExtra[0]).getRecords()[0];
            if (record != null) {
                byte[] payload = record.getPayload();
                // The first payload byte is skipped; the rest is decoded with the platform default
                // charset.
                String text = new String(payload, 1, payload.length - 1);
                // The tag uses a custom scheme; map it onto a URL so its query parameters can be read.
                Uri uri = Uri.parse(text.replace("airgocast://", "https://www.cast-link.example?"));
                // Each query parameter fills a new NfcInfo; a missing parameter gives null.
                nfcInfo = new NfcInfo();
                String networkType = uri.getQueryParameter("networkType");
                String pinCode = uri.getQueryParameter("pinCode");
                String ssid = uri.getQueryParameter("ssid");
                String deviceName = uri.getQueryParameter("deviceName");
                String password = uri.getQueryParameter("password");
                String ipGroup = uri.getQueryParameter("ipGroup");
                nfcInfo.setSsid(ssid);
                nfcInfo.setNetworkType(networkType);
                nfcInfo.setPassword(password);
                nfcInfo.setPinCode(pinCode);
                nfcInfo.setDeviceName(deviceName);
                nfcInfo.setIpGroup(ipGroup);
                // The password is masked before the text is logged.
                String logged = TextUtils.isEmpty(password) ? text : text.replace(password, "***");
                LogUtils.d(TAG, "read readFromNFC: " + logged);
                handleNfcInfo();
            }
        }
    }

    /**
     * Turns a code or address into Constant.serverip and reports success. Each failure shows the
     * connect error and returns false. An IP literal is taken as is. Anything else must be
     * non-empty and get true from b.isShareCode. showLoading only decides whether the popup opens
     * first.
     */
    private boolean resolveServerIp(String serverip, boolean showLoading) {
        if (showLoading) {
            showLoadingDialog(getString(R.string.connecting));
        }
        LogUtils.d(TAG, "shareCodeToIP shareCode== " + serverip);
        if (IpAddressUtils.isIpAddress(serverip)) {
            Constant.serverip = serverip;
            LogUtils.d(TAG, "shareCodeToIP  Constant.serverip = shareCode== " + serverip);
            return true;
        }
        if (TextUtils.isEmpty(serverip)) {
            showConnectError();
            return false;
        }
        if (!androidx.constraintlayout.motion.widget.b.isShareCode(serverip)) {
            showConnectError();
            return false;
        }
        // With an address already set, the code is stored as Constant.shareCode and accepted
        // without decoding.
        if (!TextUtils.isEmpty(Constant.serverip)) {
            Constant.shareCode = serverip;
            String currentIp = Constant.serverip;
            LogUtils.d("IP", currentIp.substring(0, currentIp.lastIndexOf(".")));
            String knownIp = Constant.serverip;
            if (!knownIp.startsWith(knownIp.substring(0, knownIp.lastIndexOf(".")))) {
                showConnectError();
                return false;
            }
            LogUtils.d("IP", Constant.shareCode, Constant.serverip);
            return true;
        }
        String decodedIp;
        // The decoder is chosen by form. Eight digits use decodeIp, eight characters with any
        // non-digit use decodeLetterIp, and six characters use decodeSixDigitIp. Any other length
        // fails; a seven-character code, for example, is refused.
        if (serverip.length() == 8) {
            if (Pattern.compile("\\d{8}").matcher(serverip).matches()) {
                decodedIp = IpCodec.decodeIp(serverip);
            } else {
                decodedIp = IpCodec.decodeLetterIp(serverip);
            }
        } else {
            if (serverip.length() != 6) {
                showConnectError();
                return false;
            }
            decodedIp = IpCodec.decodeSixDigitIp(serverip);
        }
        // The decoded value must be a non-empty, valid IP address.
        if (TextUtils.isEmpty(decodedIp)) {
            showConnectError();
            return false;
        }
        if (!IpAddressUtils.isIpAddress(decodedIp)) {
            showConnectError();
            return false;
        }
        Constant.shareCode = serverip;
        if (TextUtils.isEmpty(Constant.serverip)) {
            Constant.serverip = decodedIp;
        } else {
            LogUtils.d("IP", decodedIp.substring(0, decodedIp.lastIndexOf(".")));
            if (!Constant.serverip.startsWith(decodedIp.substring(0, decodedIp.lastIndexOf(".")))) {
                showConnectError();
                return false;
            }
        }
        LogUtils.d("IP", Constant.serverip, decodedIp);
        return true;
    }

    /**
     * Replaces a showing casting dialog with a new one.
     */
    private void showCastingDialog() {
        Dialog dialog = castingLoadDialog;
        if (dialog != null && dialog.isShowing()) {
            castingLoadDialog.dismiss();
        }
        (castingLoadDialog = new CastingLoadDialog(this)).show();
    }

    /**
     * Queues a HideMainLoadingRunnable 30 s out unless one is already pending. showLoadingDialog
     * starts it on show and cancels it on dismiss.
     */
    static void startLoadingTimeout(ScreenMainActivity activity) {
        if (activity.loadingTimeoutRunnable == null) {
            Runnable timeout = activity.loadingTimeoutRunnable = new HideMainLoadingRunnable(activity);
            activity.handler.postDelayed(timeout, 30000L);
        }
    }

    /**
     * Keeps a single connect-error dialog, dismissing a visible one first.
     */
    private void showConnectError() {
        BasePopupView view = connectErrorPopup;
        if (view != null && view.isShow()) {
            connectErrorPopup.dismiss();
            connectErrorPopup = null;
        }
        BasePopupView errorDialog = new ConnectErrorDialog(this);
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
        builder.hasBlurBg(false);
        builder.isDestroyOnDismiss(true);
        builder.hasShadowBg(Boolean.TRUE);
        builder.asCustom(errorDialog);
        connectErrorPopup = errorDialog.show();
    }

    /**
     * Dismissing the popup triggers its onDismiss callback, which cancels the loading timeout.
     */
    final void hideLoadingPopup() {
        BasePopupView view = loadingWindow;
        if (view != null) {
            view.dismiss();
            loadingWindow = null;
        }
    }

    /**
     * Shows the discovery screen: device list with pull-to-refresh, code input and scan button. It
     * sets Constant.isConnectUI and castScreenStatus connect.
     */
    static void showConnectScreen(ScreenMainActivity activity) {
        LogUtils.d(TAG, "init connectCastScreen");
        Constant.isConnectUI = true;
        activity.castScreenStatus = CastScreenStatus.connect;
        activity.refreshLayout.getLayout().setVisibility(View.VISIBLE);
        activity.refreshLayout.setEnableRefresh(true);
        activity.layoutConnect.setVisibility(View.VISIBLE);
        activity.layoutRunning.setVisibility(View.GONE);
        activity.layoutWaiting.setVisibility(View.GONE);
        activity.layoutDlna.setVisibility(View.GONE);
        LogUtils.d(TAG, "flavor = partner");
        activity.ivConnectHint.setVisibility(View.VISIBLE);
        activity.tvStatusTips.setVisibility(View.GONE);
        activity.btnNfc.setVisibility(View.GONE);
        activity.btnScan.setVisibility(View.VISIBLE);
    }

    /**
     * Removes a pending timeout and clears the field, so the next popup can queue a new one.
     */
    static void cancelLoadingTimeout(ScreenMainActivity activity) {
        Runnable runnable = activity.loadingTimeoutRunnable;
        if (runnable != null) {
            activity.handler.removeCallbacks(runnable);
        }
        activity.loadingTimeoutRunnable = null;
    }

    /**
     * Shows the update popup, which back presses and outside taps cannot dismiss. The positive
     * button acts on its state: 0 or 2 start or resume the download and move to 1, 1 pauses and
     * moves to 2, and 3 installs the file at apkPath.
     */
    private void showUpdateTipWindow(JsonBeanList.ListBean bean, boolean forceUpdate) {
        BasePopupView view = updateTipWindow;
        if (view != null) {
            view.dismiss();
            updateTipWindow = null;
        }
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
        builder.hasBlurBg(false);
        builder.isDestroyOnDismiss(true);
        builder.dismissOnBackPressed(Boolean.FALSE);
        builder.dismissOnTouchOutside(Boolean.FALSE);
        builder.hasShadowBg(Boolean.TRUE);
        BasePopupView tipWindow = new UpdateTipWindow(this, bean, forceUpdate);
        builder.asCustom(tipWindow);
        (updateTipWindow = (UpdateTipWindow) tipWindow.show()).setOnClickBottomListener(new UpdateTipWindow.OnClickBottomListener() {
            @Override
            public void onPositiveClick(DownloadProgressButton button) {
                // On Android 11 and later, the user is first sent to grant all-files access, and
                // the tap does nothing else.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    ScreenMainActivity.this.accessAllFilesPermission();
                    return;
                }
                // A positive tap cancels any earlier choice to ignore a version.
                SharedPreferencesUtil.putData("SP_IGNORE_VERSION", "");
                if (button.getState() == 3) {
                    SharedPreferencesUtil.putData("SP_APK_PATH", ScreenMainActivity.this.apkPath);
                    PackageUtils.installApk(ScreenMainActivity.this, ScreenMainActivity.this.apkPath);
                    return;
                }
                if (button.getState() != 0 && button.getState() != 2) {
                    if (button.getState() == 1) {
                        button.setState(2);
                        button.setCurrentText(ScreenMainActivity.this.getString(R.string.download));
                        if (ScreenMainActivity.this.downloadTask != null) {
                            ScreenMainActivity.this.downloadTask.pause();
                        }
                    }
                } else {
                    button.setState(1);
                    ScreenMainActivity.downloadApk(ScreenMainActivity.this, bean.getDownUrl(), button);
                }
            }

            @Override
            public void onNegativeClick() {}
        });
    }

    /**
     * Allows the next connect and reloads the device name, defaulting to Build.PRODUCT.
     */
    static void resetCastStatus(ScreenMainActivity activity) {
        activity.status = Status.start;
        Constant.DEVICES_NAME = (String) SharedPreferencesUtil.getData("devices_name", Build.PRODUCT);
    }

    /**
     * Acts only when NFC data exists and no session is bound. If the tag's SSID differs from the
     * current Wi-Fi, a switch-Wi-Fi dialog is shown instead of connecting; request 106 in
     * onActivityResult runs this check again. With matching Wi-Fi, the tag's pin code and IP group
     * go to connectByScan.
     */
    private void handleNfcInfo() {
        if (!serviceConnected) {
            NfcInfo info = nfcInfo;
            if (info != null) {
                if (!TextUtils.equals(info.getSsid(), WifiUtils.getWifiSsid(this))) {
                    String ssid = nfcInfo.getSsid();
                    BasePopupView view = switchWifiPopup;
                    if (view != null) {
                        view.dismiss();
                        switchWifiPopup = null;
                    }
                    BasePopupView switchDialog = new SwitchWifiDialog(this, ssid)
                            .setOnClickBottomListener(new WifiSettingsDialogListener(this));
                    com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
                    builder.hasBlurBg(false);
                    builder.isDestroyOnDismiss(true);
                    builder.hasShadowBg(Boolean.TRUE);
                    builder.asCustom(switchDialog);
                    switchWifiPopup = switchDialog.show();
                } else {
                    // isFromNFC makes message 20 start a screen cast without a tap.
                    Constant.isFromNFC = true;
                    Constant.isFrom = true;
                    connectByScan(nfcInfo.getPinCode(), nfcInfo.getIpGroup());
                }
            }
        }
    }

    private void stopNsdDiscovery() {
        AirGoServiceDiscovery.getInstance(XbhApplication.getAppContext()).stopDiscovery();
    }

    /**
     * Acts only on the running screen. It stops capture, clears the cast type, resets full screen
     * and returns to the waiting screen, which publishes CONNECTED.
     */
    private void stopProjection() {
        if (castScreenStatus == CastScreenStatus.running) {
            RtspService service = rtspService;
            if (service != null) {
                service.stopMediaProjection();
                rtspService.setCastType(-1);
            }
            RtcpStatus.screenStatus = ScreenStatus.NO_FULL_SCREEN;
            showWaitingScreen();
        }
    }

    /**
     * Saves to the external storage root under the URL's last path segment; a URL ending in
     * /files/app.apk gives the root plus app.apk. A running task is restarted if reuse succeeds.
     * Otherwise a new task is created with a Connection: close header and an ApkDownloadListener.
     */
    static void downloadApk(ScreenMainActivity activity, String url, DownloadProgressButton button) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        activity.apkPath = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
                .append(File.separator).append(fileName).toString();
        LogUtils.d(TAG, "------------download------------: url: " + url + "  path: " + activity.apkPath);
        com.liulishuo.filedownloader.BaseDownloadTask currentTask = activity.downloadTask;
        if (currentTask != null && currentTask.isRunning()) {
            if (activity.downloadTask.reuse()) {
                activity.downloadTask.start();
            }
        } else {
            com.liulishuo.filedownloader.BaseDownloadTask task = FileDownloader.getImpl().create(url);
            String path = activity.apkPath;
            task.setPath(path);
            task.addHeader("Connection", "close");
            task.setListener(new ApkDownloadListener(activity, button));
            activity.downloadTask = task;
            task.start();
        }
    }

    /**
     * Shows the connected-but-idle screen with cast options. It resets castMode to -1, clears and
     * disables the code input, and disables the stop button until showRunningScreen enables it
     * again. Base products see only the base cast button. It publishes CONNECTED and sets UPDATE.
     */
    private void showWaitingScreen() {
        LogUtils.d(TAG, "waitCastScreen");
        Constant.isConnectUI = false;
        btnStopCasting.setClickable(false);
        btnStopCasting.setOnClickListener(null);
        castMode = -1;
        refreshLayout.getLayout().setVisibility(View.GONE);
        refreshLayout.setEnableRefresh(false);
        layoutConnect.setVisibility(View.GONE);
        layoutRunning.setVisibility(View.GONE);
        etShareCode.setText("");
        btnConnect.setBackgroundResource(R.drawable.shape_btn_disabled);
        btnConnect.setOnClickListener(null);
        etShareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        layoutWaiting.setVisibility(View.VISIBLE);
        tvStatusTips.setVisibility(View.VISIBLE);
        tvStatusTips.setText(getString(R.string.cast_waiting));
        tvDeviceName.setText(Constant.RECEIVER_DEVICES_NAME);
        ivConnectHint.setVisibility(View.GONE);
        btnScan.setVisibility(View.GONE);
        btnNfc.setVisibility(View.VISIBLE);
        isFullScreen = false;
        if (Constant.isBaseProduct) {
            layoutBaseCast.setVisibility(View.VISIBLE);
            layoutCastOptions.setVisibility(View.GONE);
            layoutRemoteControl.setVisibility(View.GONE);
        } else {
            layoutBaseCast.setVisibility(View.GONE);
            layoutCastOptions.setVisibility(View.VISIBLE);
            layoutRemoteControl.setVisibility(View.VISIBLE);
        }
        LogUtils.d(TAG, "Constant.DLNARunning is " + Constant.DLNARunning + " Constant.DLNA_UUID " + Constant.DLNA_UUID
                + " Constant.DLNA_PORT " + Constant.DLNA_PORT);
        // The DLNA button is shown here only if DLNA is already running; otherwise the renderer
        // listener shows it later.
        if (Constant.DLNARunning) {
            layoutDlna.setVisibility(View.VISIBLE);
        }
        castScreenStatus = CastScreenStatus.wait;
        NotificationHelper.getInstance(this).updateStatus(0, true);
        RtcpStatus.rtspStatus = RtspStatus.CONNECTED;
        RtspService service = rtspService;
        if (service != null) {
            service.updateResponseCode(ResponseCodeStatus.UPDATE);
        }
    }

    /**
     * Shows the running screen. paused picks the pause or play state, and notify is passed to the
     * notification update. When not paused, the pen menu is added once per cast, provided overlays
     * are allowed and the CAST_NOTE_PEN preference is on.
     */
    private void showRunningScreen(boolean paused, boolean notify) {
        LogUtils.d(TAG, "icastScreenRunning == " + paused);
        castScreenStatus = CastScreenStatus.running;
        tvRunningDeviceName.setText(Constant.RECEIVER_DEVICES_NAME);
        refreshLayout.getLayout().setVisibility(View.GONE);
        refreshLayout.setEnableRefresh(false);
        layoutConnect.setVisibility(View.GONE);
        layoutRunning.setVisibility(View.VISIBLE);
        layoutWaiting.setVisibility(View.GONE);
        if (paused) {
            tvStatusTips.setText(getString(R.string.cast_paused));
            this.btnControlCasting.setImageResource(R.drawable.ic_play);
            NotificationHelper.getInstance(this).updateStatus(2, notify);
        } else {
            tvStatusTips.setText(getString(R.string.casting));
            this.btnControlCasting.setImageResource(R.drawable.ic_pause);
            NotificationHelper.getInstance(this).updateStatus(1, notify);
            if (canShowOverlayMenu && Settings.canDrawOverlays(this) && canShowOverlayMenu
                    && (Boolean) SharedPreferencesUtil.getData("CAST_NOTE_PEN", Boolean.FALSE)) {
                (overlayMenuView = LayoutInflater.from(this).inflate(R.layout.layout_pen_menu, layoutWaiting, false))
                        .findViewById(R.id.pen_mode).setOnTouchListener(this);
                if (windowManager != null) {
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getSize(point);
                    int x = point.x;
                    int y = point.y;
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    this.overlayMenuParams = params;
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
                    params.gravity = Gravity.START | Gravity.TOP;
                    params.format = PixelFormat.TRANSLUCENT;
                    params.x = x;
                    // The menu starts at the right edge, one sixteenth of the way down. Example: a
                    // 1080 x 1920 display gives x 1080 and y 120.
                    params.y = y / 16;
                    windowManager.addView(overlayMenuView, params);
                    overlayMenuView.findViewById(R.id.pen_mode).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_color_red).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_color_white).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_color_black).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_color_yellow).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_color_blue).setOnClickListener(overlayClickListener);
                    overlayMenuView.findViewById(R.id.pen_close).setOnClickListener(overlayClickListener);
                    updateOverlayMenu();
                }
                canShowOverlayMenu = false;
            }
        }
        // Enabling the stop button 1 s later ignores stop taps in the first second of a cast.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScreenMainActivity.this.btnStopCasting.setClickable(true);
                ScreenMainActivity.this.btnStopCasting.setOnClickListener(ScreenMainActivity.this);
            }
        }, 1000L);
    }

    /**
     * Replaces any loading popup with a blurred one that back presses and outside taps cannot
     * dismiss. Showing it starts the 30 s timeout and dismissing it cancels that timeout.
     */
    private void showLoadingDialog(String text) {
        hideLoadingPopup();
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
        builder.hasBlurBg(true);
        builder.isDestroyOnDismiss(true);
        builder.dismissOnTouchOutside(Boolean.FALSE);
        builder.dismissOnBackPressed(Boolean.FALSE);
        builder.isViewMode(true);
        builder.setPopupCallback(new com.lxj.xpopup.interfaces.SimpleCallback() {
            @Override
            public void onDismiss(BasePopupView view) {
                super.onDismiss(view);
                ScreenMainActivity.cancelLoadingTimeout(ScreenMainActivity.this);
            }

            @Override
            public void onShow(BasePopupView view) {
                super.onShow(view);
                ScreenMainActivity.startLoadingTimeout(ScreenMainActivity.this);
            }
        });
        BasePopupView view = new LoadingWindow(this, text);
        builder.asCustom(view);
        loadingWindow = (LoadingWindow) view.show();
    }

    // Mode 0: only the mode button, 1: colour buttons shown, 2: only the close button.
    private void updateOverlayMenu() {
        // Needs overlayMenuView. The mode button itself is never hidden; only the colour and close
        // buttons change.
        int mode = this.overlayMode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    overlayMenuView.findViewById(R.id.pen_color_red).setVisibility(View.GONE);
                    overlayMenuView.findViewById(R.id.pen_color_white).setVisibility(View.GONE);
                    overlayMenuView.findViewById(R.id.pen_color_black).setVisibility(View.GONE);
                    overlayMenuView.findViewById(R.id.pen_color_yellow).setVisibility(View.GONE);
                    overlayMenuView.findViewById(R.id.pen_color_blue).setVisibility(View.GONE);
                    overlayMenuView.findViewById(R.id.pen_close).setVisibility(View.VISIBLE);
                }
            } else {
                overlayMenuView.findViewById(R.id.pen_color_red).setVisibility(View.VISIBLE);
                overlayMenuView.findViewById(R.id.pen_color_white).setVisibility(View.VISIBLE);
                overlayMenuView.findViewById(R.id.pen_color_black).setVisibility(View.VISIBLE);
                overlayMenuView.findViewById(R.id.pen_color_yellow).setVisibility(View.VISIBLE);
                overlayMenuView.findViewById(R.id.pen_color_blue).setVisibility(View.VISIBLE);
                overlayMenuView.findViewById(R.id.pen_close).setVisibility(View.GONE);
            }
        } else {
            overlayMenuView.findViewById(R.id.pen_color_red).setVisibility(View.GONE);
            overlayMenuView.findViewById(R.id.pen_color_white).setVisibility(View.GONE);
            overlayMenuView.findViewById(R.id.pen_color_black).setVisibility(View.GONE);
            overlayMenuView.findViewById(R.id.pen_color_yellow).setVisibility(View.GONE);
            overlayMenuView.findViewById(R.id.pen_color_blue).setVisibility(View.GONE);
            overlayMenuView.findViewById(R.id.pen_close).setVisibility(View.GONE);
        }
    }

    /**
     * With moderator control, the mode is sent for approval with flag 0. The answer returns
     * through handleModeratorControlEvent, which runs pendingCastMode, so callers set that field
     * first. Without moderator control the mode runs at once.
     */
    private void requestCastMode(int mode) {
        if (Constant.hasModeratorControl) {
            showLoadingDialog(getString(R.string.string_wait_moderator_response));
            rtspService.sendModeratorControl(mode, 0);
        } else {
            dispatchCastMode(mode);
        }
    }

    /**
     * Shows the go-to-settings dialog only when the permission is denied and the system would not
     * show a rationale. After a refusal, that usually means the system will not ask again. A
     * visible dialog is replaced.
     */
    private void showPermissionDialog(String permission, String message) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            BasePopupView view = permissionPopup;
            if (view != null && view.isShow()) {
                permissionPopup.dismiss();
                permissionPopup = null;
            }
            BasePopupView requestDialog = new PermissionRequestDialog(this, message, new PermissionRequestListener(this));
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
            builder.hasBlurBg(false);
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(Boolean.TRUE);
            builder.asCustom(requestDialog);
            permissionPopup = requestDialog.show();
        }
    }

    /**
     * Connects from a typed code. Empty input only toasts. Otherwise the loading popup shows. If
     * b.isShareCode returns true, a discovered service whose name has the code as its third line
     * is resolved directly. Else resolveServerIp turns the code into an address and the service is
     * bound. Failures clear the code, hide the popup and disconnect.
     */
    final void connectByInput(String input) {
        LogUtils.d(TAG, "clickSure " + input);
        if (TextUtils.isEmpty(input)) {
            ToastCustom.showToast(this, getString(R.string.input_empty));
            return;
        }
        if (TextUtils.isEmpty(input)) {
            shareCode = "";
            hideLoadingPopup();
        } else {
            shareCode = input;
            showLoadingDialog(getString(R.string.connecting));
            if (androidx.constraintlayout.motion.widget.b.isShareCode(shareCode)) {
                // The third line of a discovered service name carries its share code.
                NsdServiceInfo info = null;
                int i = 0;
                while (i < nsdServices.size()) {
                    NsdServiceInfo candidate = nsdServices.get(i);
                    String serviceName = candidate.getServiceName();
                    if (serviceName != null) {
                        String[] parts = serviceName.split("\n");
                        if (parts.length > 2 && shareCode.equals(parts[2])) {
                            info = candidate;
                            break;
                        }
                    }
                    i++;
                }
                if (info != null) {
                    LogUtils.i(shareCode, info.toString());
                    Constant.shareCode = shareCode;
                    // showLoading is false because the popup is already up with its own 30 s
                    // timeout.
                    resolveNsdService(info, false);
                    return;
                }
                if (resolveServerIp(shareCode, false)) {
                    prepareConnect();
                    bindService(new Intent(this, RtspService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                shareCode = "";
                hideLoadingPopup();
                disconnect(true);
                return;
            }
            if (resolveServerIp(shareCode, false)) {
                prepareConnect();
                bindService(new Intent(this, RtspService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                shareCode = "";
                hideLoadingPopup();
                disconnect(true);
            }
        }
    }

    /**
     * A renderer matches by a friendly name equal to the receiver name, or by a fixed model URI. A
     * null device never matches.
     */
    static boolean isTargetDevice(ScreenMainActivity activity, DeviceEntry device) {
        return device != null && (device.getDevice().getDetails().getFriendlyName().equals(Constant.RECEIVER_DEVICES_NAME)
                || Objects.equals(device.getDevice().getDetails().getModelDetails().getModelURI().toString(),
                "http://www.cast-link.example"));
    }

    /**
     * A server already listed in Constant.ips counts as a reconnect, so the saved ssrc is loaded
     * and isFrom is set; otherwise isFrom is cleared. Each connect path calls it after setting
     * Constant.serverip and before binding.
     */
    private void prepareConnect() {
        if (Constant.ips.contains(Constant.serverip)) {
            Constant.ssrc = (String) SharedPreferencesUtil.getData("ssrc", "");
            Constant.isFrom = true;
            LogUtils.d("connectReuse", Constant.ssrc, Constant.isFrom);
        } else {
            Constant.isFrom = false;
        }
    }

    /**
     * Connects from a QR code or NFC tag. A valid IP together with a true result from
     * b.isShareCode is used directly. Otherwise the second value goes through resolveServerIp, and
     * a failure toasts and hides the popup.
     */
    private void connectByScan(String shareCode, String serverip) {
        LogUtils.i("\u626b\u63cf\u7ed3\u679c\u4e3a\uff1a", shareCode, serverip);
        showLoadingDialog(getString(R.string.connecting));
        if (IpAddressUtils.isIpAddress(serverip) && androidx.constraintlayout.motion.widget.b.isShareCode(shareCode)) {
            Constant.shareCode = shareCode;
            Constant.serverip = serverip;
            prepareConnect();
            bindService(new Intent(this, RtspService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (resolveServerIp(serverip, false)) {
            prepareConnect();
            bindService(new Intent(this, RtspService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            ToastUtils.showShort(getString(R.string.qr_code_connect_failed));
            hideLoadingPopup();
        }
    }

    // 1: screen cast, 2: reverse cast, 4: DLNA, 6: remote camera, 7: remote mouse.
    private void dispatchCastMode(int mode) {
        // Mode 1 acts only on the waiting screen. With a capture token from an earlier grant it
        // starts at once; otherwise it asks for consent with request 101 and sets isAuthorizing.
        // castMode records 0 for screen, 1 for reverse and 2 for camera. pendingCastMode is reset
        // at the end for every mode.
        if (mode == 1) {
            EventBus.getDefault().post("", "clearAllActivity");
            castMode = 0;
            if (castScreenStatus == CastScreenStatus.wait) {
                if (rtspService.hasMediaProjection()) {
                    LogUtils.i("\u6388\u6743\u6295\u5c4f\u6743\u9650");
                    isPaused = false;
                    RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                    // The touch server is created only if none exists, so a resumed cast keeps the
                    // same one.
                    if (touchServer == null) {
                        (touchServer = new TouchServer()).setAccept(true);
                        touchServer.startServer();
                    }
                    showRunningScreen(isPaused, true);
                    RtspService service = rtspService;
                    if (service != null) {
                        service.requestPlay();
                        RtcpStatus.audioStatus = AudioStatus.OPEN;
                        rtspService.updateResponseCode(ResponseCodeStatus.UPDATE);
                    }
                } else {
                    LogUtils.i("clearAllActivity");
                    LogUtils.i(TAG, "NotificationsCheckUtil = " + NotificationPermissionHelper.isNotificationEnabled(this));
                    MediaProjectionManager systemService = (MediaProjectionManager) getSystemService("media_projection");
                    if (systemService != null) {
                        isAuthorizing = true;
                        startActivityForResult(systemService.createScreenCaptureIntent(), 101);
                    }
                }
            }
        } else if (mode == 2) {
            startReverseCast();
            RtspService service = rtspService;
            if (service != null) {
                service.updateResponseCode(ResponseCodeStatus.UPDATE);
            }
        } else if (mode == 4) {
            // DLNA goes through a type selection screen; result 2 then resets the local DLNA
            // status.
            startActivityForResult(new Intent(this, DlnaTypeSelectActivity.class), 2);
        } else if (mode == 6) {
            if (functionMenu.isSupportRemoteCamera()) {
                castMode = 2;
                RtcpStatus.rtspStatus = RtspStatus.CAMERA;
                rtspService.requestCamera();
            } else {
                ToastUtils.showShort(getResources().getString(R.string.camera_not_supported));
            }
        } else if (mode == 7) {
            if (functionMenu.isSupportRemoteMouse()) {
                // Remote mouse also needs operation rights, which moderator event 4 withdraws.
                if (Constant.couldOperate) {
                    rtspService.requestMouseControl();
                }
            } else {
                ToastUtils.showShort(getResources().getString(R.string.remote_control_not_supported));
            }
        }
        pendingCastMode = 0;
    }

    /**
     * Asks only after privacy consent and only if the app is not yet exempt, at most once per
     * instance. requestingBatteryExemption then holds back requestWifiPermissions until result
     * 105.
     */
    public void requestBatteryExemption(Activity activity) {
        boolean ignoringBatteryOptimizations = ((PowerManager) getSystemService("power"))
                .isIgnoringBatteryOptimizations(activity.getPackageName());
        if ((Boolean) SharedPreferencesUtil.getData("is_agree", Boolean.FALSE) && !ignoringBatteryOptimizations
                && askBatteryExemption) {
            askBatteryExemption = false;
            requestingBatteryExemption = true;
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            startActivityForResult(intent, 105);
        }
    }

    /**
     * Runs on the IO executor after streaming starts. It converts the Wi-Fi address as discovery
     * does, stores the host name and address, and then runs InitDevicesRunnable on the UI thread.
     * A failed lookup skips that step.
     */
    public void reportWifiAddress() {
        int ipAddress = ((WifiManager) getApplicationContext().getSystemService("wifi")).getConnectionInfo()
                .getIpAddress();
        try {
            InetAddress byName = InetAddress.getByName(String.format("%d.%d.%d.%d", Integer.valueOf(ipAddress & 0xff),
                    Integer.valueOf(ipAddress >> 8 & 0xff), Integer.valueOf(ipAddress >> 16 & 0xff),
                    Integer.valueOf(ipAddress >> 24 & 0xff)));
            Constant.DEVICES_HOST_NAME = byName.getHostName();
            Constant.DEVICES_HOST_ADDRESS = byName.getHostAddress();
            LogUtils.i("InitDLNA",
                    "WiFi  DEVICES_HOST_NAME = " + byName.getHostName() + "  DEVICES_HOST_ADDRESS = "
                    + byName.getHostAddress());
            runOnUiThread(new InitDevicesRunnable(this));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * A grant opens the scanner with request 1 and custom transitions; a refusal offers the
     * settings dialog.
     */
    public void onCameraPermissionResult(Boolean granted) throws Throwable {
        if (granted) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, 2130772001, 2130772005);
            ActivityCompat.startActivityForResult(this, new Intent(this, ScanCodeActivity.class), 1, options.toBundle());
        } else {
            showPermissionDialog("android.permission.CAMERA", getString(R.string.camera_permission_tips));
        }
    }

    /**
     * On connect, discovery restarts and a clear is queued for 2 s, which the first found service
     * cancels. On disconnect, discovery stops and the list is cleared after 3 s.
     */
    @SuppressLint("DefaultLocale")
    public void onWifiStateChanged(NetworkInfo.State state) {
        switch (state) {
            case CONNECTED:
                {
                    LogUtils.i("WiFi  CONNECTED");
                    startNsdDiscovery();
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 2000L);
                    if (TextUtils.isEmpty(Constant.SSID = WifiUtils.getWifiSsid(this))) {
                        tvSsid.setTextColor(getColor(R.color.ssid_text_unavailable));
                        tvSsid.setText("unknown");
                        ivWifi.setImageResource(R.drawable.ic_network_unavailable);
                        break;
                    }
                    tvSsid.setTextColor(getColor(R.color.ssid_text));
                    // WifiInfo reports SSIDs wrapped in double quotes, so they are stripped for
                    // display. The stored Constant.SSID keeps them.
                    tvSsid.setText(Constant.SSID.replace("\"", ""));
                    ivWifi.setImageResource(R.drawable.ic_network_available);
                    break;
                }
            case CONNECTING:
                LogUtils.i("WiFi  CONNECTING");
                break;
            case DISCONNECTED:
                {
                    LogUtils.i("WiFi  DISCONNECTED");
                    stopNsdDiscovery();
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 3000L);
                    tvSsid.setTextColor(getColor(R.color.ssid_text_unavailable));
                    tvSsid.setText(getResources().getString(R.string.not_connected_to_wifi));
                    ivWifi.setImageResource(R.drawable.ic_network_unavailable);
                    break;
                }
            case DISCONNECTING:
                LogUtils.i("WiFi  DISCONNECTING");
                break;
            default:
                break;
        }
    }

    /**
     * For the NetworkType ordinals 0 and 2 to 5, the process binding made in onCreate is removed,
     * so traffic is no longer tied to that Wi-Fi network.
     */
    public void onNetworkTypeChanged(NetworkType type) {
        int ordinal = type.ordinal();
        if ((ordinal == 0 || ordinal == 2 || ordinal == 3 || ordinal == 4 || ordinal == 5) && processBoundToNetwork) {
            ConnectivityHolder.getInstance(XbhApplication.getAppContext()).getConnectivityManager()
                    .bindProcessToNetwork(null);
            processBoundToNetwork = false;
        }
    }

    /**
     * Opens the all-files settings page on Android 11 and later; does nothing on older versions.
     */
    @Subscriber(tag = "accessAllFilesPermission")
    public void accessAllFilesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ToastCustom.showToast(this, getString(R.string.all_files_permission_tips));
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * A null bean means no update: the latest-version toast appears only when the manager asks for
     * tips, and the stored new version is cleared. Otherwise a version the user chose to ignore is
     * skipped and the new version is stored. The popup appears only with enough storage, marked
     * forced for either force update type.
     */
    @Override
    public void checkUpdateSuccess(JsonBeanList.ListBean bean) {
        LogUtils.i(TAG, "---------checkUpdateSuccess--------");
        if (bean != null) {
            if (((String) SharedPreferencesUtil.getData("SP_IGNORE_VERSION", "")).equals(bean.getVersionName())) {
                LogUtils.i(TAG, "---------ignoreVersion--------");
                return;
            }
            SharedPreferencesUtil.putData("SP_NEW_VERSION", bean.getVersionName());
            if (CheckStorageHelper.getInstance().checkAvailableExternalMemory()) {
                int updateType = Integer.parseInt(bean.getUpdateType());
                if (updateType != com.talrarex.client.ota.http.Constant.UPDATE_TYPE_FRONT_FORCE
                        && updateType != com.talrarex.client.ota.http.Constant.UPDATE_TYPE_BACK_FORCE) {
                    showUpdateTipWindow(bean, false);
                } else {
                    showUpdateTipWindow(bean, true);
                }
            }
        } else {
            if (AppUpdateManager.getInstance().isShowTip()) {
                ToastCustom.showToast(this, getString(R.string.latest_version));
            }
            SharedPreferencesUtil.putData("SP_NEW_VERSION", "");
        }
    }

    /**
     * Applies the moderator's answer to pendingCastMode, and does nothing while the window's decor
     * view is not visible. 1 grants operation and runs the mode. 2 shows a request dialog that
     * resends with flag 1. 4 runs the mode without operation rights, except mode 7, which is
     * refused. 3, 5 and 6 only inform.
     */
    @Subscriber(tag = "handleModeratorControlEvent")
    public void handleModeratorControlEvent(int event) {
        if (getWindow().getDecorView().getVisibility() != View.VISIBLE) {
            return;
        }
        hideLoadingPopup();
        switch (event) {
            case 1:
                Constant.couldOperate = true;
                dismissModeratorRequestDialog();
                dispatchCastMode(this.pendingCastMode);
                break;
            case 2:
                {
                    dismissModeratorRequestDialog();
                    (moderatorRequestDialog = new RequestDialog(this, false, getString(R.string.string_control_forbidde), getString(R.string.string_request_control),
                            () -> rtspService.sendModeratorControl(this.pendingCastMode, 1))).requestWindowFeature(Window.FEATURE_NO_TITLE);
                    moderatorRequestDialog.show();
                    Window window = moderatorRequestDialog.getWindow();
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    break;
                }
            case 3:
                ToastCustom.showToast(this, getString(R.string.string_control_weaponse));
                break;
            case 4:
                {
                    Constant.couldOperate = false;
                    int mode = this.pendingCastMode;
                    if (mode == 7) {
                        ToastCustom.showToast(this, getString(R.string.string_control_weaponse));
                        break;
                    }
                    dispatchCastMode(mode);
                    break;
                }
            case 5:
                dismissModeratorRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke));
                break;
            case 6:
                dismissModeratorRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke_fail));
                break;
            default:
                break;
        }
    }

    /**
     * 0 tells the service the player started. 1 ends the reverse cast locally and closes its
     * popups. Nothing happens without a service.
     */
    @Subscriber(tag = "PlayerCode")
    public void handlePlayerCode(int playerCode) {
        LogUtils.i("playerCode", playerCode);
        RtspService service = rtspService;
        if (service == null) {
            return;
        }
        if (playerCode != 0) {
            if (playerCode == 1) {
                castMode = -1;
                RtcpStatus.rtspStatus = RtspStatus.CONNECTED;
                service.playerStopped();
                dismissCastingDialog();
                hideLoadingPopup();
            }
        } else {
            service.playerStarted();
        }
    }

    @Subscriber(tag = "remoteControllPlay")
    public void handleRemoteControllPlay(String s) {
        startActivity(new Intent(this, AirControllerActivity.class));
    }

    /**
     * Closing through this event forgets the server address, like the disconnect button.
     */
    @Subscriber(tag = "CloseScreenMain")
    public void handleScreenMain(String s) {
        disconnect(true);
        hideLoadingPopup();
    }

    /**
     * 0 starts a screen cast through its button, 1 stops it, and 2 toggles pause and reports the
     * new state. onNewIntent uses the same mapping for its extra.
     */
    @Subscriber(tag = "ScreenShowStatus")
    public void handleScreenShowStatus(int showStatus) {
        LogUtils.d(TAG, "ScreenShowStatus" + showStatus);
        if (showStatus != 0) {
            if (showStatus != 1) {
                if (showStatus == 2) {
                    RtspService service = rtspService;
                    if (service == null) {
                        return;
                    }
                    if (!isPaused) {
                        isPaused = true;
                        service.pauseRecording();
                        RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
                    } else {
                        isPaused = false;
                        service.resumeRecording();
                        RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                    }
                    showRunningScreen(isPaused, true);
                    RtspService currentService = rtspService;
                    if (currentService != null) {
                        currentService.updateResponseCode(ResponseCodeStatus.UPDATE);
                    }
                }
            } else {
                btnStopCasting.performClick();
            }
        } else {
            isPaused = false;
            layoutScreenCast.performClick();
        }
    }

    /**
     * Routes results by request code: 101 capture consent, 1 QR scan, 103 and 104 overlay
     * permission, 2 DLNA selection, 105 battery settings, 10002 all-files access, and 106 to rerun
     * the NFC check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.d(TAG, "onActivityResult requestCode " + requestCode + " resultCode is " + resultCode);
        if (requestCode == 101) {
            // Consent is answered, so RTCP packets are handled again. On grant, the token goes to
            // initProjection before requestPlay.
            isAuthorizing = false;
            if (resultCode == RESULT_OK) {
                LogUtils.i("\u6388\u6743\u6295\u5c4f\u6743\u9650");
                showCastingDialog();
                isPaused = false;
                RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                if (touchServer == null) {
                    (touchServer = new TouchServer()).setAccept(true);
                    touchServer.startServer();
                }
                showRunningScreen(isPaused, true);
                RtspService service = rtspService;
                if (service != null) {
                    service.initProjection(resultCode, intent);
                    rtspService.requestPlay();
                    RtcpStatus.audioStatus = AudioStatus.OPEN;
                    rtspService.updateResponseCode(ResponseCodeStatus.UPDATE);
                }
            } else {
                LogUtils.i("\u62d2\u7edd\u6295\u5c4f\u6743\u9650");
                RtcpStatus.rtspStatus = RtspStatus.CONNECTED;
                ToastCustom.showToast(this, getResources().getString(R.string.capture_refused));
            }
            dismissCastingDialog();
        } else if (resultCode == RESULT_OK && requestCode == 1 && intent != null) {
            Uri uri = Uri.parse(intent.getStringExtra("SCAN_RESULT"));
            if (uri == null || !RegexUtils.isURL(uri.toString())) {
                ToastUtils.showShort(getString(R.string.qr_code_invalid));
                return;
            }
            if (uri.toString().contains("networkType") && uri.toString().contains("pinCode")
                    && uri.toString().contains("ssid") && uri.toString().contains("password")
                    && uri.toString().contains("ipGroup") && uri.toString().contains("deviceName")) {
                uri.getQueryParameter("networkType");
                String pinCode = uri.getQueryParameter("pinCode");
                String ssid = uri.getQueryParameter("ssid");
                String deviceName = uri.getQueryParameter("deviceName");
                uri.getQueryParameter("password");
                String ipGroup = uri.getQueryParameter("ipGroup");
                LogUtils.d(TAG,
                        "pinCode = " + pinCode + "  &&ssid = " + ssid + " && deviceName = " + deviceName
                        + " && ipGroup = " + ipGroup);
                if (!TextUtils.isEmpty(ipGroup)) {
                    Constant.isFrom = true;
                    connectByScan(pinCode, ipGroup);
                } else {
                    ToastUtils.showShort(getString(R.string.qr_code_no_address));
                }
            } else {
                ToastUtils.showShort(getString(R.string.qr_code_invalid));
            }
        } else if (requestCode == 103) {
            if (Settings.canDrawOverlays(this)) {
                LogUtils.i(TAG, "onActivityResult granted");
            } else {
                LogUtils.i(TAG, "onActivityResult noGranted!");
            }
        } else if (requestCode == 104) {
            // Returning from overlay settings starts a screen cast only if none is running,
            // streaming has not started, and the permission is now held.
            if (castMode == -1 && !streamingStarted && Settings.canDrawOverlays(this)) {
                rxPermissions.request("android.permission.RECORD_AUDIO").subscribe(granted -> {
                    if (granted) {
                        pendingCastMode = 1;
                        requestCastMode(1);
                    } else {
                        showPermissionDialog("android.permission.RECORD_AUDIO", getString(R.string.microphone_permission_tips));
                    }
                });
            }
        } else if (requestCode == 2) {
            RtcpStatus.dlnaStatus = DlnaStatus.NOT_MATCH;
            RtspService service = rtspService;
            if (service != null) {
                service.updateResponseCode(ResponseCodeStatus.UPDATE);
            }
        } else if (requestCode == 105) {
            // The battery prompt is closed, so the held-back Wi-Fi request runs now.
            requestingBatteryExemption = false;
            requestWifiPermissions();
        } else if (requestCode == 10002) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
                    && DlnaManager.getInstance(XbhApplication.getAppContext()).getRenderer() != null) {
                DlnaManager.getInstance(XbhApplication.getAppContext()).refresh();
            }
        } else if (requestCode == 106) {
            handleNfcInfo();
        }
    }

    /**
     * Offers location settings when the system location mode is 0, which means off. A failed read
     * leaves the flag false, so the dialog is shown.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        boolean locationEnabled = false;
        try {
            locationEnabled = Settings.Secure.getInt(getContentResolver(), "location_mode") != 0;
        } catch (Exception e) {
            LogUtils.e("isLocationEnabled exception", e);
            e.printStackTrace();
        }
        if (!locationEnabled) {
            new AlertDialog.Builder(this, R.style.MainAlertDialog).setMessage(R.string.location_off_tips)
                    .setPositiveButton(R.string.go_settings,
                    (dialog, which) -> startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS")))
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Click handler for the main screen. ClickUtils.isFastClick decides which taps are dropped as
     * too quick.
     */
    @Override
    @SuppressLint({"NonConstantResourceId", "CheckResult"})
    public void onClick(View view) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.btn_camera:
                {
                    rxPermissions.request("android.permission.CAMERA").subscribe(granted -> {
                        if (granted) {
                            pendingCastMode = 6;
                            requestCastMode(6);
                        } else {
                            showPermissionDialog("android.permission.CAMERA", getString(R.string.camera_permission_tips));
                        }
                    });
                    break;
                }
            case R.id.btn_cast_screen:
            case R.id.btn_cast_base:
                {
                    // Screen cast needs the overlay permission first. streamingStarted is cleared
                    // so that result 104 can continue into the cast.
                    if (!Settings.canDrawOverlays(this)) {
                        streamingStarted = false;
                        requestOverlayPermission();
                        break;
                    }
                    rxPermissions.request("android.permission.RECORD_AUDIO").subscribe(granted -> {
                        if (granted) {
                            pendingCastMode = 1;
                            requestCastMode(1);
                        } else {
                            showPermissionDialog("android.permission.RECORD_AUDIO", getString(R.string.microphone_permission_tips));
                        }
                    });
                    break;
                }
            case R.id.btn_cast_reverse:
                pendingCastMode = 2;
                requestCastMode(2);
                break;
            // Pause and resume work only on the running screen; the new state is reported with
            // UPDATE.
            case R.id.btn_control_casting:
                if (castScreenStatus == CastScreenStatus.running) {
                    RtspService service = rtspService;
                    if (service != null) {
                        if (!isPaused) {
                            isPaused = true;
                            service.pauseRecording();
                            RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
                        } else {
                            isPaused = false;
                            service.resumeRecording();
                            RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                        }
                        showRunningScreen(isPaused, true);
                    }
                    if (rtspService != null) {
                        LogUtils.i(TAG, "btn_control_casting");
                        rtspService.updateResponseCode(ResponseCodeStatus.UPDATE);
                    }
                }
                break;
            case R.id.btn_disconnect:
                disconnect(true);
                break;
            case R.id.btn_dlna:
                // Without all-files access, either the all-files dialog is shown or, when that
                // check is off, storage permissions are requested before DLNA continues. With
                // access, DLNA runs at once.
                if (AllFilesPermission.getInstance().allFilesPermissionDeny(this)) {
                    if (AllFilesPermission.getInstance().hasAllFilesPermissionCheck()) {
                        AllFilesPermission.getInstance()
                                .accessAllFilesPermission(this, new AllFilesPermission.OnConfirmResult() {
                            @Override
                            public void confirmResult(boolean confirmed) {}
                        });
                        break;
                    }
                    rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .subscribe(granted -> {
                        if (granted) {
                            refreshDlna();
                            pendingCastMode = 4;
                            requestCastMode(4);
                        } else {
                            storagePermissionDenied = true;
                            showPermissionDialog("android.permission.READ_EXTERNAL_STORAGE", getString(R.string.storage_permission_tips));
                        }
                    });
                    break;
                }
                pendingCastMode = 4;
                requestCastMode(4);
                break;
            // Same overlay and touch teardown as disconnect, but the session stays open and
            // stopProjection returns to the waiting screen.
            case R.id.btn_end_casting:
                {
                    View menuView = overlayMenuView;
                    if (menuView != null) {
                        windowManager.removeView(menuView);
                        overlayMenuView = null;
                    }
                    WhiteboardView board = this.whiteboardView;
                    if (board != null) {
                        windowManager.removeView(board);
                        this.whiteboardView = null;
                    }
                    TouchServer server = touchServer;
                    if (server != null) {
                        server.stopServer();
                        touchServer = null;
                    }
                    canShowOverlayMenu = true;
                    stopProjection();
                    break;
                }
            case R.id.btn_file_document:
                if (AllFilesPermission.getInstance().allFilesPermissionDeny(this)) {
                    if (AllFilesPermission.getInstance().hasAllFilesPermissionCheck()) {
                        AllFilesPermission.getInstance()
                                .accessAllFilesPermission(this, new AllFilesPermission.OnConfirmResult() {
                            @Override
                            public void confirmResult(boolean confirmed) {}
                        });
                        break;
                    }
                    rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .subscribe(granted -> {
                        if (granted) {
                            refreshDlna();
                            if (functionMenu.isSupportDocumentCast()) {
                                Intent documentIntent = new Intent(this, DocumentContentActivity.class);
                                documentIntent.putExtra("isSupportRemoteMouse", functionMenu.isSupportRemoteMouse());
                                startActivity(documentIntent);
                            } else {
                                ToastUtils.showShort(getResources().getString(R.string.document_not_supported));
                            }
                        } else {
                            storagePermissionDenied = true;
                            showPermissionDialog("android.permission.READ_EXTERNAL_STORAGE", getString(R.string.storage_permission_tips));
                        }
                    });
                    break;
                }
                if (functionMenu.isSupportDocumentCast()) {
                    Intent intent = new Intent(this, DocumentContentActivity.class);
                    intent.putExtra("isSupportRemoteMouse", functionMenu.isSupportRemoteMouse());
                    startActivity(intent);
                    break;
                }
                ToastUtils.showShort(getResources().getString(R.string.document_not_supported));
                break;
            case R.id.btn_connect:
                // Needs Wi-Fi on. The code is upper-cased, and connectByInput compares it with the
                // third line of discovered names without ignoring case.
                if (NetworkUtils.getWifiEnabled()) {
                    if (rxPermissions == null) {
                        return;
                    }
                    Constant.isFrom = true;
                    connectByInput(etShareCode.getText().toString().toUpperCase());
                    break;
                }
                ToastCustom.showToast(this, getString(R.string.lan_tips));
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            case R.id.btn_remote_control:
                pendingCastMode = 7;
                requestCastMode(7);
                break;
            case R.id.iv_full_screen:
                {
                    toggleFullScreen();
                    RtspService service = rtspService;
                    if (service != null) {
                        service.updateResponseCode(ResponseCodeStatus.UPDATE);
                    }
                    break;
                }
            case R.id.iv_setting:
                {
                    Intent intent = new Intent(this, SettingActivity.class);
                    intent.putExtra("CONNECT", serviceConnected);
                    startActivity(intent);
                    break;
                }
            case R.id.iv_refresh:
                {
                    // Queues the clear 3 s out and restarts discovery after 1 s. Results from the
                    // new discovery cancel the clear and replace the old list.
                    if (handler.hasMessages(3)) {
                        handler.removeMessages(3);
                    }
                    handler.sendEmptyMessageDelayed(3, 3000L);
                    handler.postDelayed(() -> startNsdDiscovery(), 1000L);
                    break;
                }
            case R.id.layout_wifi:
            case R.id.tv_wifi_settings:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            case R.id.iv_nfc:
                {
                    // Needs NFC hardware and an enabled adapter.
                    boolean hasSystemFeature = getPackageManager().hasSystemFeature("android.hardware.nfc");
                    NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(this);
                    if (!(hasSystemFeature && defaultAdapter != null && defaultAdapter.isEnabled())) {
                        ToastUtils.showShort(R.string.nfc_not_supported);
                        break;
                    }
                    startActivity(new Intent(this, NfcScanActivity.class));
                    break;
                }
            case R.id.iv_scan:
                if (NetworkUtils.getWifiEnabled()) {
                    LogUtils.v(TAG, "\u70b9\u51fb");
                    com.tbruyelle.rxpermissions3.RxPermissions permissions = rxPermissions;
                    if (permissions != null) {
                        permissions.request("android.permission.CAMERA").subscribe(this::onCameraPermissionResult);
                    }
                    break;
                }
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LogUtils.i("Config", "newConfig.screenHeightDp:" + configuration.screenHeightDp
                + ", newConfig.screenWidthDp" + configuration.screenWidthDp);
    }

    /**
     * Binds views, sets up the discovery list and pull-to-refresh, requests base permissions, and
     * handles a send or NFC intent that launched the activity.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtils.d(TAG, "onCreate");
        setContentView(R.layout.activity_screen_main);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        // Keep the process bound to the Wi-Fi network that has internet capability.
        connectivityManager.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                LogUtils.d(ScreenMainActivity.TAG, "onAvailable network is " + network);
                // The result is kept so onNetworkTypeChanged can undo the binding.
                processBoundToNetwork = connectivityManager.bindProcessToNetwork(network);
            }
        });
        MediaCodecConfig.dynamicChangeResolution(this);
        // serviceConnected is still false here, so a shared Uri is only stored.
        handleSendIntent(getIntent());
        StateHolder.densityDpi = getResources().getDisplayMetrics().densityDpi;
        LogUtils.d(TAG, "DPI = " + StateHolder.densityDpi);
        functionMenu = new FunctionMenu();
        layoutRunning = findViewById(R.id.layout_running);
        layoutConnect = findViewById(R.id.layout_connect);
        RelativeLayout wifiLayout = findViewById(R.id.layout_wifi);
        findViewById(R.id.iv_logo).setOnClickListener(this);
        (btnSetting = findViewById(R.id.iv_setting)).setOnClickListener(this);
        (btnNfc = findViewById(R.id.iv_nfc)).setOnClickListener(this);
        (btnScan = findViewById(R.id.iv_scan)).setOnClickListener(this);
        tvSsid = findViewById(R.id.tv_wifi_ssid);
        ivWifi = findViewById(R.id.iv_wifi);
        tvStatusTips = findViewById(R.id.tv_status_tips);
        (ivConnectHint = findViewById(R.id.iv_connect_hint)).setVisibility(View.VISIBLE);
        (btnConnect = findViewById(R.id.btn_connect)).setOnClickListener(this);
        etShareCode = findViewById(R.id.et_share_code);
        windowManager = (WindowManager) getSystemService("window");
        etShareCode.setOnTouchListener(new ClearTextTouchListener(this));
        etShareCode.addTextChangedListener(new ShareCodeTextWatcher(this));
        etShareCode.setTransformationMethod(new ShareCodeTransformationMethod(this));
        rvDevices = findViewById(R.id.rv_devices);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        wifiLayout.setOnClickListener(this);
        findViewById(R.id.iv_refresh).setOnClickListener(this);
        layoutWaiting = findViewById(R.id.layout_waiting);
        layoutBaseCast = findViewById(R.id.btn_cast_base);
        layoutCastOptions = findViewById(R.id.layout_cast_options);
        layoutScreenCast = findViewById(R.id.btn_cast_screen);
        layoutReverseCast = findViewById(R.id.btn_cast_reverse);
        layoutDlna = findViewById(R.id.btn_dlna);
        layoutDocument = findViewById(R.id.btn_file_document);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        layoutRemoteControl = findViewById(R.id.btn_remote_control);
        tvDeviceName = findViewById(R.id.tv_device_name);
        layoutDisconnect = findViewById(R.id.btn_disconnect);
        layoutBaseCast.setOnClickListener(this);
        layoutDisconnect.setOnClickListener(this);
        layoutScreenCast.setOnClickListener(this);
        layoutReverseCast.setOnClickListener(this);
        layoutDlna.setOnClickListener(this);
        layoutDocument.setOnClickListener(this);
        layoutRemoteControl.setOnClickListener(this);
        ivFullScreen = findViewById(R.id.iv_full_screen);
        tvRunningDeviceName = findViewById(R.id.tv_running_device_name);
        btnControlCasting = findViewById(R.id.btn_control_casting);
        btnStopCasting = findViewById(R.id.btn_end_casting);
        ivFullScreen.setOnClickListener(this);
        btnControlCasting.setOnClickListener(this);
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        rvDevices.setItemAnimator(new DefaultItemAnimator());
        NsdServiceAdapter adapter = nsdAdapter = new NsdServiceAdapter();
        rvDevices.setAdapter(adapter);
        nsdAdapter.setList(nsdServices);
        nsdAdapter.setEmptyView(R.layout.layout_empty_service);
        nsdAdapter.setAnimationEnable(true);
        nsdAdapter.setOnServiceClickListener(new NsdItemClickListener(this));
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setHeaderHeight(90.0F);
        // Pull-to-refresh uses the same clear and restart timing as the refresh button, and ends
        // the header animation once discovery restarts.
        refreshLayout.setOnRefreshListener(layout -> {
            if (handler.hasMessages(3)) {
                handler.removeMessages(3);
            }
            handler.sendEmptyMessageDelayed(3, 3000L);
            handler.postDelayed(() -> {
                startNsdDiscovery();
                layout.finishRefresh();
            }, 1000L);
        });
        (rxPermissions = new com.tbruyelle.rxpermissions3.RxPermissions(this)).request(REQUIRED_PERMISSIONS)
                .subscribe(new UpdateCheckObserver(this));
        // NFC intents are read last, after rxPermissions and the views exist, because handling one
        // may start a connect at once.
        readNfcIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy");
        // disconnect(true) releases the binding, overlays and touch server before the activity
        // goes away.
        disconnect(true);
        stopNsdDiscovery();
        WifiConnector.getInstance(XbhApplication.getAppContext());
        ConnectivityHolder.getInstance(XbhApplication.getAppContext()).release();
        super.onDestroy();
    }

    /**
     * Back needs two presses within 2000 ms. Example: presses at 0 and 1500 ms finish; at 0 and
     * 2500 ms the second only shows the hint again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                ToastCustom.showToast(getApplicationContext(), getResources().getString(R.string.press_again_exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the SEND action and several extras. ScreenShowStatus works as in
     * handleScreenShowStatus. LoadingStatus 0 shows the waiting screen with a reconnecting popup
     * while bound, and 1 hides the popup. CloseApp finishes, and Permission asks for that
     * permission again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSendIntent(intent);
        int showStatus = intent.getIntExtra("ScreenShowStatus", -1);
        LogUtils.d(TAG, "ScreenShowStatus == " + showStatus);
        if (showStatus != 0) {
            if (showStatus != 1) {
                if (showStatus == 2) {
                    RtspService service = rtspService;
                    if (service == null) {
                        return;
                    }
                    if (!isPaused) {
                        isPaused = true;
                        service.pauseRecording();
                        RtcpStatus.rtspStatus = RtspStatus.IS_CAST_PAUSE;
                    } else {
                        isPaused = false;
                        service.resumeRecording();
                        RtcpStatus.rtspStatus = RtspStatus.IS_CAST;
                    }
                    showRunningScreen(isPaused, true);
                    RtspService currentService = rtspService;
                    if (currentService != null) {
                        currentService.updateResponseCode(ResponseCodeStatus.UPDATE);
                    }
                }
            } else {
                btnStopCasting.performClick();
            }
        } else {
            isPaused = false;
            layoutScreenCast.performClick();
        }
        int loadingStatus = intent.getIntExtra("LoadingStatus", -1);
        LogUtils.d(TAG, "LoadingStatus == " + loadingStatus);
        if (loadingStatus != 0) {
            if (loadingStatus == 1) {
                hideLoadingPopup();
            }
        } else if (rtspService != null) {
            showWaitingScreen();
            hideLoadingPopup();
            showLoadingDialog(getString(R.string.reconnecting));
        }
        // Intents that do not close the app ask for the battery exemption, which still asks at
        // most once per instance.
        if (intent.getBooleanExtra("CloseApp", false)) {
            finish();
        } else {
            requestBatteryExemption(this);
        }
        String permission = intent.getStringExtra("Permission");
        if (!TextUtils.isEmpty(permission)) {
            rxPermissions.request(permission).subscribe(granted -> {
                if (!granted) {
                    showPermissionDialog(permission, getString(R.string.microphone_permission_tips));
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(TAG, "onPause");
    }

    /**
     * Each resume sends a media scan broadcast and asks for the battery exemption and Wi-Fi
     * permissions. It refreshes DLNA once storage access granted after a refusal is detected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        sendBroadcast(intent);
        LogUtils.d(TAG, "onResume");
        etShareCode.clearFocus();
        requestBatteryExemption(this);
        requestWifiPermissions();
        if (storagePermissionDenied
                && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            LogUtils.d(TAG, "storagePermissionDeny is  " + storagePermissionDenied);
            if (DlnaManager.getInstance(XbhApplication.getAppContext()).getRenderer() != null) {
                DlnaManager.getInstance(XbhApplication.getAppContext()).refresh();
            }
            storagePermissionDenied = false;
        }
    }

    /**
     * Clears the location refusal so the next onResume may ask again, and reloads the device name.
     * Until the user agrees, it shows the privacy popup, which back presses and outside taps
     * cannot dismiss.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart");
        locationPermissionDenied = false;
        Constant.deviceName = (String) SharedPreferencesUtil.getData("DEVICE_NAME", Constant.deviceName);
        if (!(Boolean) SharedPreferencesUtil.getData("is_agree", Boolean.FALSE)) {
            BasePopupView tipsWindow = this.privacyTipsWindow;
            if (tipsWindow != null) {
                tipsWindow.dismiss();
            }
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
            builder.hasBlurBg(false);
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(Boolean.TRUE);
            builder.dismissOnTouchOutside(Boolean.FALSE);
            builder.dismissOnBackPressed(Boolean.FALSE);
            BasePopupView view = new PrivacyTipsWindow(this);
            builder.asCustom(view);
            this.privacyTipsWindow = (PrivacyTipsWindow) view.show();
        }
    }

    /**
     * Unregistering here pairs with registration in requestWifiPermissions, and the null field
     * lets onResume register again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d(TAG, "onStop");
        hideLoadingPopup();
        WiFiReceiver receiver = wifiReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            wifiReceiver = null;
        }
    }

    // Drags the floating overlay menu.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Moves the pen menu by the finger's raw movement. Example: down at 500,300 and a move to
        // 520,310 shift the window 20 right and 10 down. Returning false lets the click listener
        // on the same button still fire.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                WindowManager.LayoutParams params = this.overlayMenuParams;
                int x = params.x;
                params.x = rawX - touchLastX + x;
                int y = params.y;
                params.y = rawY - touchLastY + y;
                touchLastX = rawX;
                touchLastY = rawY;
                windowManager.updateViewLayout(overlayMenuView, params);
            }
        } else {
            touchLastX = (int) event.getRawX();
            touchLastY = (int) event.getRawY();
        }
        return false;
    }

    /**
     * A new tag first ends any session, so handleNfcInfo sees serviceConnected as false.
     */
    @Subscriber(tag = "setNfcInfo")
    public void setNfcInfo(NfcInfo info) {
        disconnect(true);
        if (info != null) {
            nfcInfo = info;
            handleNfcInfo();
        }
    }

    /**
     * Uses the same storage path as the DLNA button, but only refreshes DLNA on a grant.
     */
    @Subscriber(tag = "showAccessAllFilesPermission")
    public void showAccessAllFilesPermission(String s) {
        LogUtils.d(TAG, "showAccessAllFilesPermission");
        if (AllFilesPermission.getInstance().hasAllFilesPermissionCheck()) {
            AllFilesPermission.getInstance()
                    .accessAllFilesPermission(this, new AllFilesPermission.OnConfirmResult() {
                @Override
                public void confirmResult(boolean confirmed) {}
            });
        } else {
            rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .subscribe(granted -> {
                if (granted) {
                    refreshDlna();
                } else {
                    storagePermissionDenied = true;
                    showPermissionDialog("android.permission.READ_EXTERNAL_STORAGE", getString(R.string.storage_permission_tips));
                }
            });
        }
    }

    @Override
    public void checkUpdateFail() {}

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    /**
     * Gate for startRtspConnect. The shown code assigns only start and stop.
     */
    private enum Status {
        start,
        stop,
        pause,
        resume
    }

    /**
     * Which of the three screens is showing. stopProjection, the pause button and
     * dispatchCastMode's mode 1 check it.
     */
    private enum CastScreenStatus {
        connect,
        wait,
        running
    }
}
