/*
 * Shows a phone screen mirrored to this device and, when allowed, forwards local touches and key
 * buttons back to the phone. onCreate reads the intent, builds the views, creates the decoder,
 * sets up the TextureView and shows a loading popup. When the texture becomes available, a
 * TcpServer and a TouchServer are started and the decoder is pointed at the texture. The first
 * received frame hides the popup; if no frame hides it within 15 seconds, the activity finishes
 * itself. onDestroy posts a "PlayerCode" event and releases both servers and the decoder.
 */
package com.talrarex.client.reverse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.SimpleCallback;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.reverse.listener.OnAcceptTcpStateChangeListener;
import com.talrarex.client.reverse.server.TcpServer;
import com.talrarex.client.reverse.server.TouchServer;
import com.talrarex.client.utils.UiHelper;
import com.talrarex.client.view.toast.ToastCustom;
import com.talrarex.client.view.xfloatview.permission.AllFilesPermission;

import app.dlna.DlnaManager;
import media.cast.video.decode.core.DecoderManager;
import media.cast.video.decode.core.VideoDecoder;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@SuppressLint("NonConstantResourceId")
public class PlayerActivity extends BaseActivity implements
        View.OnClickListener {
    private final static String TAG = PlayerActivity.class.getSimpleName();

    private TextureView textureView;
    private ImageView btnExit, btnTools, btnBack, btnAnnotation, btnHome, btnScreenshot, btnTask;
    private LinearLayout layoutTools;
    private FrameLayout layoutTouch;
    private RelativeLayout layoutSidebar;
    private GestureDetector mGestureDetector;
    private String mPhoneType;
    private SurfaceTexture mSurfaceTexture;
    private boolean isOpenAnnotation = false;
    /**
     * Read from the COULD_OPERATE extra in onCreate, defaulting to true. When false, touches on
     * the video are swallowed without being forwarded and the sidebar is kept hidden.
     */
    private boolean couldOperate;
    private TcpServer tcpServer;
    private TouchServer touchServer;

    /**
     * Key under which DecoderManager holds the single decoder. Create, get, reset and release all
     * look it up by this id, so they must use the same string.
     */
    public static final String DECODER_ID = "AirGo";
    //能否控制手机，默认可控制
    public static final String COULD_OPERATE="CouldOperate";
    /**
     * Screenshot
     */
    private static Intent mResultData = null;
    /**
     * Filled in onCreate from the default display's metrics; width and height size the
     * ImageReader.
     */
    private int mScreenWidth, mScreenHeight, mScreenDensity;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionManager mediaProjectionManager;
    private WindowManager mWindowManager;
    private ImageReader mImageReader;
    private Image mImage;
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * Built while the activity is constructed, so it posts to the main looper. The callback
     * returns false, and the handler is used only to post or cancel runnables.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    /**
     * The exit button appears in every case, but the sidebar appears only for a controllable
     * session.
     */
    private Runnable runnableShowUI = new Runnable() {
        @Override
        public void run() {
            btnExit.setVisibility(View.VISIBLE);
            if(couldOperate){
                layoutSidebar.setVisibility( View.VISIBLE);
            }
        }
    };
    private Runnable runnableDismissUI = new Runnable() {
        @Override
        public void run() {
            btnExit.setVisibility(View.GONE);
            layoutSidebar.setVisibility(View.GONE);
        }
    };
    /**
     * Retry entry for startDecode. It reads the stored mSurfaceTexture, which
     * onSurfaceTextureAvailable sets to the texture it is given.
     */
    private Runnable runnableDecode = new Runnable() {
        @Override
        public void run() {
            startDecode(mSurfaceTexture);
        }
    };

    /*****************************启动解码器***************************************/
    private void initDecoder() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        LogUtils.e(TAG, "initialMediaCodec", dm.widthPixels, dm.heightPixels);
        DecoderManager.getInstance().createDecoder(DECODER_ID, 1920, 1080, null);
    }

    /**
     * Cancelling any pending hide before reposting restarts the 3-second countdown. Taps every
     * second keep the UI up until 3 seconds after the last one.
     */
    private void dismissToolsView() {
        mHandler.removeCallbacks(runnableDismissUI);
        mHandler.postDelayed(runnableDismissUI, 3000);
    }

    /**
     * Runs the show on the next loop pass. It does not cancel a pending hide; the next ACTION_UP
     * or click re-arms that timer.
     */
    private void showToolsView() {
        mHandler.removeCallbacks(runnableShowUI);
        mHandler.post(runnableShowUI);
    }

    /**
     * The decoder is created before the texture listener is attached, so the first startDecode
     * normally finds it already in DecoderManager.
     */
    private void startServer() {
        initDecoder();
        initTextureView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTextureView(){
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The servers exist only after the surface is ready. Until then, the touch
                // listener's null check lets touches pass unhandled, and the key buttons return
                // early.
                tcpServer = new TcpServer();
                tcpServer.setOnTcpConnectListener(new MyAcceptTcpStateListener());
                tcpServer.startServer();
                touchServer = new TouchServer();
                touchServer.startServer();
                // Kept so runnableDecode can retry with the same texture when the decoder is
                // missing.
                mSurfaceTexture = surface;
                startDecode(surface);

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                LogUtils.d("onSurfaceTextureDestroyed " + surface);
                // Returning false tells TextureView not to release the SurfaceTexture itself,
                // leaving its release to the app.
                mSurfaceTexture = surface;
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        textureView.setOnTouchListener((view, motionEvent) -> {
            if (touchServer != null) {
                // Returning true consumes the event, so a view-only session neither forwards
                // touches nor shows the tools.
                if(!couldOperate) {
                    return true;
                }
                // The view's current measured size travels with each event. That size changes when
                // the decoder's size listener resizes the view.
                int measuredWidth = textureView.getMeasuredWidth();
                int measuredHeight = textureView.getMeasuredHeight();
                // getAction() is not masked, so secondary-pointer actions carry index bits, match
                // no case and fall through to return false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showToolsView();
                        touchServer.touchDown(motionEvent, measuredWidth, measuredHeight);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        touchServer.touchMove(motionEvent, measuredWidth, measuredHeight);
                        return true;
                    case MotionEvent.ACTION_UP:
                        dismissToolsView();
                        touchServer.touchUp(motionEvent, measuredWidth, measuredHeight);
                        return true;
                }
            }
            return false;
        });
    }


    /**
     * Reacts to the video connection: a new connection resets the existing decoder, a disconnect
     * closes the activity, and a frame schedules the loading popup's removal.
     */
    class MyAcceptTcpStateListener implements OnAcceptTcpStateChangeListener {
        @Override
        public void acceptTcpConnect() {
            LogUtils.d(TAG, "accept a tcp connect...");
            // Posts 0 under the "PlayerCode" tag; sendBye posts 1 under the same tag when the
            // activity is torn down.
            EventBus.getDefault().post(0, "PlayerCode");
            VideoDecoder decoder = DecoderManager.getInstance().getDecoder(DECODER_ID);
            if(decoder!=null){
                decoder.reset();
            }
        }

        @Override
        public void acceptTcpDisConnect(Exception e) {
            LogUtils.d(TAG, "acceptTcpConnect exception = " + e.toString());
            // finish is sent to the UI thread, which leads on to onDestroy and release.
            runOnUiThread(() -> finish());
        }

        @Override
        public void onReceiveFrame() {
            // Every frame posts a hide, but after the first one mLoadingPopup is null, so later
            // hides do nothing. Dismissing the popup fires onDismiss, which cancels the 15-second
            // finish.
            mHandler.postDelayed(() -> hideLoadingPopup(),500l);
        }
    }

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        layoutSidebar = findViewById(R.id.layoutSidebar);
        // Hides the sidebar from the start for view-only sessions; runnableShowUI keeps it hidden
        // later.
        if(!couldOperate){
            layoutSidebar.setVisibility(View.GONE);
        }
        layoutTouch = findViewById(R.id.layoutTouch);
        btnExit = findViewById(R.id.btnExit);
        btnBack = findViewById(R.id.btnBack);
        btnAnnotation = findViewById(R.id.btnAnnotation);
        btnHome = findViewById(R.id.btnHome);
        btnScreenshot = findViewById(R.id.btnScreenshot);
        btnTask = findViewById(R.id.btnTask);
        btnTools = findViewById(R.id.btnTools);
        layoutTools = findViewById(R.id.layoutTools);
        btnExit.setOnClickListener(this);
        btnTools.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnAnnotation.setOnClickListener(this);
        btnHome.setOnClickListener(this);
        btnScreenshot.setOnClickListener(this);
        btnTask.setOnClickListener(this);

        // Uses the masked action, so extra fingers going down or up also show or re-arm the hide
        // of the tools.
        layoutTouch.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    dismissToolsView();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    showToolsView();
                    return true;
            }
            return false;
        });

    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "reverse height " + Constant.reverse_cast_height + " reverse width " + Constant.reverse_cast_width);
        // Full screen and keep-screen-on are set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Captured at creation; onResume compares it with the current state to detect a permission
        // granted meanwhile.
        allFilePermissionDeny = AllFilesPermission.getInstance().allFilesPermissionDeny(this);
        //屏幕控制
        if (Constant.reverse_cast_width > Constant.reverse_cast_height) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_player);
        // Must be read before initView, which hides the sidebar based on it.
        couldOperate = getIntent().getBooleanExtra(COULD_OPERATE,true);
        initView();
        startServer();
        // The popup's onShow arms the 15-second timeout, so an idle connection still ends the
        // activity.
        showLoadingDialog(getString(R.string.str_waiting_screencast));
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        final DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;

        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        // RGBA_8888 at full screen size, holding at most one image at a time.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 1);

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Clicks arriving too quickly after the previous one are dropped entirely, including the
        // trailing dismissToolsView.
        if (UiHelper.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnTools:
                if (layoutTools.getVisibility() == View.VISIBLE) {
                    layoutTools.setVisibility(View.GONE);
                    // The tools button rotates to -180 when the panel collapses and back to 0 when
                    // it opens.
                    btnTools.animate().rotation(-180);
                } else {
                    layoutTools.setVisibility(View.VISIBLE);
                    btnTools.animate().rotation(0);
                }
                break;
            case R.id.btnExit:
                finish();
                break;

            case R.id.btnTask:
                LogUtils.d("多任务");
                // The early return skips the trailing dismissToolsView as well as the key send.
                if (touchServer == null) {
                    return;
                }
                touchServer.clickFunction(KeyEvent.KEYCODE_APP_SWITCH);
                break;
            case R.id.btnHome:
                LogUtils.d("主页");
                if (touchServer == null) {
                    return;
                }
                touchServer.clickFunction(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.btnBack:
                LogUtils.d("返回");
                if (touchServer == null) {
                    return;
                }
                touchServer.clickFunction(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.btnAnnotation:
                LogUtils.d("批注");
                if (touchServer == null) {
                    return;
                }
                // The annotation button sends KEYCODE_F1 to the phone through the touch server.
                touchServer.clickFunction(KeyEvent.KEYCODE_F1);
                break;
            case R.id.btnScreenshot:
                LogUtils.d("截屏");
                // On API 30 and above, without all-files access the user is sent to settings and
                // no screenshot is taken.
                if(Build.VERSION.SDK_INT >= 30) {
                    //高于安卓11需要判断所有文件读取权限
                    if(!Environment.isExternalStorageManager()) {
                        accessAllFilesPermission();//跳转到所有文件权限
                        return;
                    }
                }
                if(textureView!=null){
                    // Captures the frame currently shown on the TextureView. The share chooser
                    // opens only if saving produced a file and a URI could be made for it.
                    Bitmap bitmap = textureView.getBitmap();
                    java.io.File shotPath = UiHelper.saveBitmapToGallery(this, bitmap);
                    Uri fileUri = shotPath == null ? null : UiHelper.getFileUri(this, shotPath);

                    Intent imageIntent = new Intent(Intent.ACTION_SEND);
                    if (fileUri != null) {
                        imageIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        imageIntent.setType("image/*");
                        startActivity(Intent.createChooser(imageIntent, "分享图片"));
                    }
                }
                break;
        }
        dismissToolsView();
    }

    LoadingPopupView mLoadingPopup = null;
    /**
     * Any earlier popup is dismissed first, so only one exists. The popup cannot be closed by an
     * outside touch or by Back; only hideLoadingPopup or the timeout removes it.
     */
    private void showLoadingDialog(String title){
        hideLoadingPopup();
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
        builder.hasBlurBg(false);
        builder.isDestroyOnDismiss(true);
        builder.dismissOnTouchOutside(Boolean.FALSE);
        builder.dismissOnBackPressed( Boolean.FALSE);
        builder.isViewMode( true);
        builder.setPopupCallback(new SimpleCallback() {
            @Override
            public void onDismiss(BasePopupView popupView) {
                super.onDismiss(popupView);
                removeDismissLoadingRun();
            }

            @Override
            public void onShow(BasePopupView popupView) {
                super.onShow(popupView);
                postDismissLoadingRun();
            }
        });
        mLoadingPopup = (LoadingPopupView) builder.asLoading(title).show();
    }

    private void hideLoadingPopup(){
        if(mLoadingPopup != null){
            mLoadingPopup.dismiss();
            mLoadingPopup = null;
        }
    }

    // android 11 所有文件读取权限
    public void accessAllFilesPermission(){
        // Opens the system's all-files-access page for this package after a toast; below API 30 it
        // does nothing.
        if(Build.VERSION.SDK_INT >= 30) {
            ToastCustom.showToast(this, getString(R.string.str_accessing));
            Intent intent = new Intent( Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private Runnable mDismissRunnable = null;
    /**
     * Arms at most one timeout at a time. If 15 seconds pass without the popup being dismissed,
     * for example a phone that connects but never sends a frame, it hides the popup and finishes.
     */
    private void postDismissLoadingRun(){
        if(mDismissRunnable == null){
            mDismissRunnable = new Runnable() {
                @Override
                public void run() {
                    hideLoadingPopup();
                    finish();
                }
            };
            mHandler.postDelayed(mDismissRunnable,15*1000);
        }
    }

    private void removeDismissLoadingRun(){
        if(mDismissRunnable != null){
            mHandler.removeCallbacks(mDismissRunnable);
        }
        // Cleared in every case, so the next popup shown can arm a fresh timeout.
        mDismissRunnable = null;
    }

    @Subscriber(tag = "RtspErrorCode")
    public void handleRtspCode(int code) {
        LogUtils.d(TAG, "handleRtspCode" + code);
        // Only these listed codes close the player; any other code is just logged.
        if (code == 0 || code == 1 || code == 2 || code == 4 || code == 5 || code == 21 || code == 38) {
            finish();
        }
    }

    /**
     * The bye event is posted before the servers and decoder are released.
     */
    private void sendBye() {
        EventBus.getDefault().post(1, "PlayerCode");
        release();
    }

    private boolean allFilePermissionDeny;

    @Override
    protected void onResume() {
        super.onResume();
        dismissToolsView();
        // Runs once after the user grants a permission that was denied at creation, typically on
        // returning from settings. It refreshes the DLNA manager only if it has a renderer, then
        // clears the flag.
        if (allFilePermissionDeny && !AllFilesPermission.getInstance().allFilesPermissionDeny(this)) {
            if((DlnaManager.getInstance(XbhApplication.getAppContext())).getRenderer()!=null){
                (DlnaManager.getInstance(XbhApplication.getAppContext())).refresh();
            }
            allFilePermissionDeny = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops pending show and hide runnables while in the background; onResume re-arms the
        // hide.
        mHandler.removeCallbacks(runnableDismissUI);
        mHandler.removeCallbacks(runnableShowUI);
    }

    @Override
    protected void onDestroy() {
        LogUtils.i(TAG, "onDestroy");
        // Drops every queued runnable, including the decode retry, the 15-second finish and the UI
        // timers, so none of them runs against a released decoder.
        mHandler.removeCallbacksAndMessages(null);
        sendBye();
        super.onDestroy();
    }

    private void release() {
        LogUtils.d(TAG, "DecodeThread release");

        try {
            // Nulling each server after stopping it makes a repeated release skip it. Any
            // exception is logged and not rethrown.
            if (tcpServer != null) {
                tcpServer.stopServer();
                tcpServer = null;
            }
            if (touchServer != null) {
                touchServer.stopServer();
                touchServer = null;
            }
            DecoderManager.getInstance().releaseDecoder(DECODER_ID);
        } catch (Exception ex) {
            LogUtils.e(TAG, "DecodeThread release", ex.getMessage());
        }
    }


    /**
     * 启动解码线程
     *
     * @param surface 解码输出的 SurfaceTexture
     */
    public void startDecode(SurfaceTexture surface) {
        LogUtils.d(TAG, "zyx-startDecode: ====== ");
        // A null texture is ignored and no retry is scheduled.
        if (surface == null) {
            return;
        }
        if (mHandler != null) {
            // Cancels an earlier retry so at most one decode retry is pending.
            mHandler.removeCallbacks(runnableDecode);
        }
        // Recreates the decoder if it was released or never created.
        if(DecoderManager.getInstance().getDecoder(DECODER_ID)==null){
            initDecoder();
        }
        VideoDecoder decoder = DecoderManager.getInstance().getDecoder(DECODER_ID);
        if(decoder==null){
            // Tries again every second for as long as the manager returns no decoder.
            mHandler.postDelayed(runnableDecode,1000);
            return;
        }
        decoder.setSurface(new Surface(surface));
        // Resizes the TextureView to the largest centred box that keeps the video's aspect ratio.
        // Example: a 2400x1080 area with a 1920x1080 video gives ratios 0.45 and 0.5625. Since
        // 0.45 is less, the width becomes 1.777×1080 = 1920, for a 1920x1080 view. With a
        // 1080x2400 area and a 1080x2340 video, 2.22 ≥ 2.17, so the height becomes
        // 1080/(1080/2340) = 2340.
        decoder.setOnSizeChangeListener(( width,  height) -> {
            LogUtils.d(TAG, "SizeChangeListener=======",width,height);
            int layoutHeight = androidx.constraintlayout.motion.widget.b.getScreenHeight(this);
            int layoutWidth = androidx.constraintlayout.motion.widget.b.getScreenWidth(this);
            // fit the video aspect ratio inside the available area
            if((layoutHeight*1.0f/layoutWidth)>=(height*1.0f/width)){
                layoutHeight = (int) (layoutWidth/(width*1.0f/height));
            }else{
                layoutWidth = (int) ((width*1.0f/height)*layoutHeight);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            layoutParams.gravity = Gravity.CENTER;
            if(textureView!=null){
                // The layout change is posted through mHandler so it runs on the main looper.
                mHandler.post(()->textureView.setLayoutParams(layoutParams));
            }
        });
        // Started only after the surface and size listener are set, so the first size report
        // already has a listener.
        decoder.start();
    }

    /**
     * Uses the display's real metrics, system bars included, and calls the hidden static
     * SurfaceControl.screenshot(int, int) by reflection. Any failure in lookup or invocation
     * prints the stack trace and returns null.
     */
    public static Bitmap screenshot(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        float[] dims = {displayMetrics.widthPixels, displayMetrics.heightPixels};
        Bitmap bitmap = null;
        try {
            Class<?> surfaceControl = Class.forName("android.view.SurfaceControl");
            java.lang.reflect.Method method = surfaceControl.getDeclaredMethod("screenshot", int.class, int.class);
            bitmap = (Bitmap) method.invoke(null, (int) dims[0], (int) dims[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
