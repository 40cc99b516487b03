/*
 * Sends typed text and free mouse movement to the remote device. It shows the soft keyboard on
 * open and resizes the window around it. Touches on the root layout become mouse events scaled by
 * the root's current size, with a cursor image briefly placed at the finger. Each text change
 * restarts a fade of the input field, and a delete key-up on an empty field is sent as
 * KEYCODE_DEL. The server is looked up through TouchServerHolder on every use, so input is ignored
 * once AirControllerActivity has cleared it. A layout listener closes the screen when the height
 * gap returns to its first recorded value.
 */
package com.talrarex.client.aircontroller.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.aircontroller.TouchServerHolder;

import generated.text.builder.util.TextBuilder;

public class AirKeyboardActivity extends BaseActivity implements View.OnClickListener{

    static final String TAG=AirKeyboardActivity.class.toString();

    private RelativeLayout rootLayout;
    EditText inputEdit;
    ImageView cursorImage;

    private int rootWidth=0;
    private int rootHeight=0;

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    private Runnable finishTask=new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener=new ViewTreeObserver.OnGlobalLayoutListener(){
        // Tracks the gap between the window root height and this layout's height, counting how
        // many times the gap changed and remembering the first gap seen.
        int changeTimes=0,preHeight=0,firstHeight=0;
        @Override
        public void onGlobalLayout() {
            int heightDiff=rootLayout.getRootView().getHeight()-rootLayout.getHeight();
            // preHeight starts at 0, so an initial gap of 0 is never counted; the first non-zero
            // gap becomes firstHeight.
            if(preHeight==heightDiff)return;
            if(changeTimes==0)firstHeight=heightDiff;
            handler.removeCallbacks(finishTask);
            changeTimes++;
            preHeight=heightDiff;
            LogUtils.d(TAG,TextBuilder.of("preHeight is ").append(preHeight).append(" changeTimes is ").append(changeTimes).toString());
            // Trace with gaps 100, 900, 100 gives counts 1, 2 and 3. The third count is odd and
            // equals firstHeight, so finish is scheduled 300 ms later. A gap change before then
            // runs removeCallbacks above and cancels it.
            if(changeTimes<3)return;
            if(changeTimes%2!=1)return;
            if(firstHeight!=preHeight)return;

            //高度回到初始值后  退出页面
            handler.postDelayed(finishTask,300);
        }
    };


    private ObjectAnimator fadeAnimator;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.air_control_back:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens; that resize drives both the
        // gap listener and the rootWidth and rootHeight sent with mouse events.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_keyboard);
        inputEdit=findViewById(R.id.keyboard_et);
        // The keyboard is requested only if the field actually took focus.
        if(inputEdit.requestFocus()){
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        rootLayout=findViewById(R.id.keyboard_root_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        //监听 EditText 文字变化

        inputEdit.addTextChangedListener(textWatcher);
        cursorImage=findViewById(R.id.touch_cursor);

        rootLayout.setOnTouchListener(null);
        // Taken at every layout pass, so it follows the root as the soft keyboard resizes it; this
        // is the size passed with every mouse event.
        rootLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            rootWidth=right-left;
            rootHeight=bottom-top;
        });

        inputEdit.setOnKeyListener(new View.OnKeyListener() {         //特此单独为  删除键 处理
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acts only on key-up with an empty field. When there is text, the event is left
                // to the EditText because false is returned, and only the remote side gets the
                // delete.
                if(keyCode==KeyEvent.KEYCODE_DEL&&keyEvent.getAction()==KeyEvent.ACTION_UP){
                    final String text=inputEdit.getText().toString();
                    if(TextUtils.isEmpty(text)){
                        if(TouchServerHolder.getServer()!=null){
                            TouchServerHolder.getServer().clickFunction(KeyEvent.KEYCODE_DEL);
                        }
                        LogUtils.d(TAG,"TextWatcher onKey 为空 删除按钮");
                    }
                }
                return false;
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            float touchX,touchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Without a server, the touch is not consumed and no cursor is shown.
                if(TouchServerHolder.getServer()==null)return false;
                touchX=motionEvent.getX();
                touchY=motionEvent.getY();
                showCursorAt((int)touchX,(int)touchY);
                return freeMouseHandle(motionEvent,rootWidth,rootHeight);
            }
        });
    }

    /**
     * Places the cursor image's top-left corner at the touch point, in front of the other
     * children, then schedules HideViewRunnable for 60 ms later.
     */
    void showCursorAt(final int x,final int y){
        cursorImage.bringToFront();
        cursorImage.setVisibility(View.VISIBLE);
        cursorImage.setX(x);
        cursorImage.setY(y);
        handler.removeCallbacks(null);
        handler.postDelayed(new HideViewRunnable(this), 60);
    }

    //将触摸事件作为鼠标事件发送
    boolean freeMouseHandle(MotionEvent motionEvent,int width,int height){
        if(TouchServerHolder.getServer()==null)return false;
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                TouchServerHolder.getServer().mouseMove(motionEvent, 0, 0, width, height);
                return true;
            case MotionEvent.ACTION_UP:
                TouchServerHolder.getServer().mouseMove(motionEvent, 1, 0, width, height);
                return true;
            case MotionEvent.ACTION_MOVE:
                TouchServerHolder.getServer().mouseMove(motionEvent, 2, 0, width, height);
                return true;
            default:
                return false;
        }
    }


    /**
     * Holds no message logic; it only schedules finishTask and HideViewRunnable.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            //处理 动画
            startInputFade(AirKeyboardActivity.this);
        }
        @Override
        public void afterTextChanged(Editable result) {

        }
    };

    /**
     * A running fade is cancelled before a new one replaces it, so each keystroke restarts the
     * field from fully opaque for another 2000 ms fade to transparent.
     */
    static void startInputFade(final AirKeyboardActivity activity){
        if(activity.fadeAnimator!=null&&activity.fadeAnimator.isRunning()){
            activity.fadeAnimator.cancel();
            activity.fadeAnimator=null;
        }
        activity.fadeAnimator = ObjectAnimator.ofFloat(activity.inputEdit, "alpha", 1.0f, 0.0f);
        activity.fadeAnimator.setDuration(2000);
        activity.fadeAnimator.addListener(new TextSendAnimatorListener(activity));
        activity.fadeAnimator.start();
    }


    @Override
    protected void onDestroy() {
        // Cancels a pending finishTask and cursor task, then detaches the layout listener so it
        // cannot fire on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroy();
    }

    @Override
    protected void onDisconnect(){
        // Closes the screen as soon as the connection drops.
        super.onDisconnect();
        finish();
    }
}
