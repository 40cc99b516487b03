/*
 * Drives a remote device through a TouchServer that this screen creates in onCreate, starts, and
 * publishes through TouchServerHolder so other screens can reach it. Three fragments share the
 * single controllerListener, and the radio tabs swap them in and out of one container; their touch
 * and mouse gestures are forwarded to the server together with the container's measured size.
 * Volume moves both ways: VolumeEventMsg events set the seek bar, and user drags send a debounced
 * remote volume change. Two app slots are stored as JSON in shared preferences, filled from
 * AirAppActivity results and launched remotely on click. onDestroy stops the server and clears the
 * holder.
 */
package com.talrarex.client.aircontroller.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.lxj.xpopup.enums.PopupStatus;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.entity.AppInfo;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.event.VolumeEvent;
import com.talrarex.client.aircontroller.fragment.ControlFragment;
import com.talrarex.client.aircontroller.fragment.CursorFragment;
import com.talrarex.client.aircontroller.fragment.TouchPadFragment;
import com.talrarex.client.reverse.server.TouchServer;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import generated.text.builder.util.TextBuilder;

public class AirControllerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AirControllerActivity.class.toString();

    private RadioGroup tabGroup;                   //鼠标、遥控、应用切換
    private TextView titleView;

    private FragmentManager fragmentManager;
    private CursorFragment mouseFragment;             //鼠标触控板
    private TouchPadFragment appFragment;             //应用页 触控板
    private ControlFragment keyFragment;              //遥控页面

    private FrameLayout container;
    private SeekBar volumeSeekBar;  //调节音量

    private TouchServer server;

    /**
     * Stays 0 until the runnable posted in onCreate runs 1500 ms later, so gestures forwarded
     * before then carry a 0 by 0 size.
     */
    private int containerWidth=0;
    private int containerHeight=0;


    /**
     * A null slot means no app is assigned; clicking that slot then opens the picker instead of
     * launching anything.
     */
    private AppInfo customAppOne=null;
    private AppInfo customAppTwo=null;


    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Events with two or more pointers never reach super, so no view or fragment receives
        // multi-touch; the listener below can therefore rely on plain single-pointer action codes.
        if(ev.getPointerCount()==1){
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Subscriber(tag="VolumeEventMsg")
    public void handleVolumeEventMsg(VolumeEvent event){
        LogUtils.d(TAG,TextBuilder.of("handleVolumeEventMsg max volume = ").append(event.getMaxVolume()).append(" volume = ").append(event.getVolume()).toString());
        // The max is set first because SeekBar clamps progress to the current max, so a volume
        // above the old max would otherwise be cut down.
        volumeSeekBar.setMax(event.getMaxVolume());
        volumeSeekBar.setProgress(event.getVolume());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_controller_new);
        container=findViewById(R.id.air_control_fragment_container);
        // The empty default leaves a slot null when nothing was saved; Gson only parses non-empty
        // strings.
        final String customAppOneStr=(String)SharedPreferencesUtil.getData("CUSTOM_KEY_ONE", "");
        final String customAppTwoStr=(String)SharedPreferencesUtil.getData("CUSTOM_KEY_TWO", "");
        Gson gson=new Gson();
        if(!TextUtils.isEmpty(customAppOneStr)){
            customAppOne=gson.fromJson(customAppOneStr,AppInfo.class);
        }
        if(!TextUtils.isEmpty(customAppTwoStr)){
            customAppTwo=gson.fromJson(customAppTwoStr,AppInfo.class);
        }
        tabGroup = findViewById(R.id.air_control_tab_group);
        titleView=findViewById(R.id.air_bottom_title);
        volumeSeekBar=findViewById(R.id.controller_voice_seek);
        fragmentManager = getFragmentManager();
        mouseFragment=new CursorFragment();
        appFragment=new TouchPadFragment();
        keyFragment=new ControlFragment();
        // The three fragment instances are created once and reused on every tab switch, so each
        // keeps the listener set below.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id){
                    case R.id.tab_control_mouse:
                        titleView.setText(getResources().getString(R.string.control_mouse));
                        fragmentManager.beginTransaction().replace(R.id.air_control_fragment_container, mouseFragment,"").commit();
                        break;
                    case R.id.tab_control_key:
                        titleView.setText(getResources().getString(R.string.controller));
                        getFragmentManager().beginTransaction().replace(R.id.air_control_fragment_container, keyFragment,"AirKeyFragment").commit();
                        break;
                    case R.id.tab_control_app:
                        titleView.setText(getResources().getString(R.string.application));
                        getFragmentManager().beginTransaction().replace(R.id.air_control_fragment_container, appFragment).commit();
                        break;
                }
            }
        });
        // The app tab is shown at start-up, and the title is set to match because no
        // checked-change callback fires for this initial replace.
        fragmentManager.beginTransaction().replace(R.id.air_control_fragment_container, appFragment,"").commit();
        titleView.setText(getResources().getString(R.string.application));

        // All three fragments report to the same listener, so touch, mouse and slot handling live
        // in one place no matter which tab is active.
        mouseFragment.setListener(controllerListener);
        appFragment.setListener(controllerListener);
        keyFragment.setListener(controllerListener);

        // setAccept(true) comes before startServer, and the holder is filled afterwards, so
        // AirKeyboardActivity's TouchServerHolder.getServer() calls see this same running
        // instance.
        if(server==null){
            server=new TouchServer();
            server.setAccept(true);
            server.startServer();
            TouchServerHolder.setServer(server);
        }
        //延时 获取 容器的尺寸
        titleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                containerWidth=container.getMeasuredWidth();
                containerHeight=container.getMeasuredHeight();
                if(server!=null){
                    server.getRemoteVolume();
                }
            }
        },1500);


        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,final int progress, boolean fromUser) {
                // Debounces drags: each user change cancels whatever is pending on the handler and
                // reschedules the send 200 ms later. For example, 10, 11 and 12 arriving within
                // 200 ms send only 12. Changes made by code, such as handleVolumeEventMsg, have
                // fromUser false and are not echoed back.
                if(fromUser){
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(server==null)return;
                            LogUtils.d(TAG,TextBuilder.of("progress is ").append(progress).toString());
                            server.setRemoteVolume(progress);
                        }
                    },200);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Without a server, every button is ignored, including back.
        if(server==null)return;
        // Built for AirAppActivity up front; the keyboard case retargets it with setClass, and the
        // other cases never use it.
        final Intent intent=new Intent(AirControllerActivity.this, AirAppActivity.class);
        switch (view.getId()){
            case R.id.air_control_back:
                finish();
                break;
            case R.id.air_control_app_installer:
                // A keyId of -1 matches neither slot in onActivityResult, so an app chosen from
                // here is not saved.
                intent.putExtra("shouldReturn",false);
                intent.putExtra("keyId",-1);
                startActivityForResult(intent,100);
                break;
            case R.id.air_key_ok:
                server.clickFunction(KeyEvent.KEYCODE_DPAD_CENTER);
                break;
            case R.id.air_control_home:
                server.clickFunction(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.air_control_back_1:
                server.clickFunction(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.air_key_down:
                server.clickFunction(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case R.id.air_key_left:
                server.clickFunction(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case R.id.air_key_page_up:
                server.clickFunction(KeyEvent.KEYCODE_PAGE_UP);
                break;
            case R.id.air_key_page_down:
                server.clickFunction(KeyEvent.KEYCODE_PAGE_DOWN);
                break;
            case R.id.air_key_right:
                server.clickFunction(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            case R.id.air_key_up:
                server.clickFunction(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case R.id.quick_key_keyboard:
                intent.setClass(this,AirKeyboardActivity.class);
               // Request code 1000 is not handled in onActivityResult.
               startActivityForResult(intent,1000);
                break;
            case R.id.mouse_location:
                startActivity(new Intent(this,AirMouseActivity.class));
                break;
        }
    }

    //--------------------------------------------------start 鼠标事件回调接口-------------------------------//
    public interface ControllerListener {
        boolean onTouchEvent(MotionEvent event, int index, int point);
        boolean onMouseEvent(MotionEvent event, int index, int point);
        void onAppSlotClick(final int keyId);
        void onAppSlotLongClick(final int keyId);
    }

    ControllerListener controllerListener = new ControllerListener() {

        @Override
        public boolean onTouchEvent(MotionEvent event, int index, int point) {
            if(server==null)return false;
            // getAction() can carry pointer-index bits, but dispatchTouchEvent lets only
            // single-pointer events through, so the bare constants match.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    server.touchDown(event, containerWidth,containerHeight);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    server.touchMove(event, containerWidth,containerHeight);
                    return true;
                case MotionEvent.ACTION_UP:
                    server.touchUp(event, containerWidth,containerHeight);
                    return true;
                default:
                    break;
            }

            return false;
        }
        @Override
        public boolean onMouseEvent(MotionEvent event, int index, int point) {
            if(server==null)return false;
            switch (event.getAction()){

                // The second argument encodes the phase, 0 for down, 1 for up and 2 for move; the
                // third is always 0 here.
                case MotionEvent.ACTION_DOWN:
                    server.mouseMove(event, 0, 0,containerWidth, containerHeight);
                    return true;
                case MotionEvent.ACTION_UP:
                    server.mouseMove(event, 1, 0,containerWidth, containerHeight);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    server.mouseMove(event, 2, 0, containerWidth, containerHeight);
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onAppSlotClick(int keyId) {
            // Any keyId other than slot one falls to slot two.
            final AppInfo slotApp=(keyId== R.id.air_control_one_key)? customAppOne : customAppTwo;
            if(slotApp!=null){
                if(server!=null){
                    server.openRemoteApp(slotApp.getPackageName());
                }
                return;
            }
            // For an empty slot, the picker is opened with shouldReturn true and the slot's keyId,
            // which onActivityResult uses to store the choice.
            openAppPicker(true,keyId);
        }
        @Override
        public void onAppSlotLongClick(int keyId) {
            // A long press always reopens the picker, so a filled slot can be replaced.
            openAppPicker(true,keyId);
        }
    };
    //--------------------------------------------------end 鼠标事件回调接口-------------------------------//

    private void openAppPicker(final boolean shouldReturn, final int keyId){
        final Intent intent=new Intent(this,AirAppActivity.class);
        intent.putExtra("shouldReturn",shouldReturn);
        intent.putExtra("keyId",keyId);
        startActivityForResult(intent,100);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results (request 100) with RESULT_OK are handled. A missing keyId defaults
        // to 0 and matches no slot, and a missing or empty app string exits before parsing. The
        // raw JSON is persisted unchanged, so the next onCreate restores the same AppInfo.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            final int keyId=data.getIntExtra("keyId", 0);
            final String appJson=data.getStringExtra("app");
            if(TextUtils.isEmpty(appJson))return;
            final AppInfo appInfo=new Gson().fromJson(appJson,AppInfo.class);
            switch (keyId){
                case R.id.air_control_one_key:
                    customAppOne=appInfo;
                    SharedPreferencesUtil.putData("CUSTOM_KEY_ONE", appJson);
                    break;
                case R.id.air_control_two_key:
                    SharedPreferencesUtil.putData("CUSTOM_KEY_TWO", appJson);
                    customAppTwo=appInfo;
                    break;
            }
        }
    }

    @Override
    protected void onDisconnect(){
        super.onDisconnect();
        finish();
    }

    public AppInfo getCustomAppOne() {
        return customAppOne;
    }
    public AppInfo getCustomAppTwo() {
        return customAppTwo;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * handleMessage runs only for messages sent to this handler; Runnables posted for the volume
     * debounce bypass it. Any pending message is also cancelled whenever the seek bar is dragged.
     * mLoadingPopup and hideSystemLoadingPopup come from BaseActivity.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mLoadingPopup!=null&&mLoadingPopup.popupStatus==PopupStatus.Show){
                hideSystemLoadingPopup();
                ToastUtils.showShort(getResources().getString(R.string.link_disconnect));
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops a pending volume send so it cannot run after the server is stopped.
        handler.removeCallbacksAndMessages(null);
        if(server!=null){
            server.stopServer();
            server=null;
            // Clearing the holder makes AirKeyboardActivity see null and ignore further input.
            TouchServerHolder.setServer(null);
        }
        // Broadcasts an empty string under the tag "bye" on the default EventBus.
        EventBus.getDefault().post("","bye");
        super.onDestroy();
    }
}
