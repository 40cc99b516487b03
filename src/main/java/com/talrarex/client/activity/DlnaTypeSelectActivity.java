/*
 * Lets the user pick photos, videos or music to push from the phone to a DLNA renderer, and opens
 * the matching DlnaManager browser on tap. A tap first shows a connecting popup when no renderer
 * is known yet, then asks DlnaManager to open the browser. If that call returns false, pendingType
 * keeps the requested kind (1 photo, 2 video, 3 audio), so openPendingBrowser can open it once the
 * handler finds a renderer. While the activity exists it sets the global Constant.isDLNA flag and
 * listens on EventBus for the clearAllActivity tag.
 */
package com.talrarex.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.dlna.DlnaManager;

import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.view.xpopup.AboutWindow;
import com.talrarex.client.view.xpopup.LoadingWindow;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//手机接电视，相册、视频、音乐选择页面
public class DlnaTypeSelectActivity extends BaseActivity implements View.OnClickListener{
    private ImageView backView;
    private RelativeLayout photoLayout,videoLayout,audioLayout;
    private AboutWindow aboutWindow;
    private LoadingWindow loadingWindow;
    /**
     * Code of the browser still waiting to open: 0 none, 1 photo, 2 video, 3 audio; written by
     * onClick and reset to 0 by openPendingBrowser.
     */
    private int pendingType;
    /**
     * Each message dispatched here checks DlnaManager for a renderer; with one, it closes the
     * connecting popup and opens whatever pendingType holds, so a message that arrives while
     * pendingType is 0 only hides the popup.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            Object renderer = DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer();
            if (renderer != null) {
                hideLoadingPopup();
                openPendingBrowser(DlnaTypeSelectActivity.this);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        }
    };
    /**
     * 根据待处理的类型打开浏览：1=图片 2=视频 3=音频
     */
    static void openPendingBrowser(DlnaTypeSelectActivity activity) {
        // The type is cleared before the browser call, so a later handler message cannot open the
        // same browser a second time; 0 and any other value outside 1 to 3 match no case and do
        // nothing.
        switch (activity.pendingType) {
            case 3:
                activity.pendingType = 0;
                DlnaManager.getInstance(XbhApplication.getInstance()).openAudioBrowser(activity);
                break;
            case 2:
                activity.pendingType = 0;
                DlnaManager.getInstance(XbhApplication.getInstance()).openVideoBrowser(activity);
                break;
            case 1:
                activity.pendingType = 0;
                DlnaManager.getInstance(XbhApplication.getInstance()).openPhotoBrowser(activity);
                break;
        }
    }
    /**
     * Shows the connecting popup only when DlnaManager has no renderer yet; with a renderer
     * already present nothing is shown and the browser call in onClick runs without a popup.
     */
    private void showLoadingPopup() {
        Object renderer = DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer();
        if (renderer == null) {
            String progressMsg = getString(R.string.string_connecting);
            // Any earlier popup is dismissed first, so only one connecting popup is tracked at a
            // time.
            hideLoadingPopup();
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(DlnaTypeSelectActivity.this);
            builder.hasBlurBg(true);
            builder.isDestroyOnDismiss(true);
            // Outside touches cannot close the popup, but the back key can, which lets the user
            // leave a wait for a renderer that never appears.
            builder.dismissOnTouchOutside(false);
            builder.dismissOnBackPressed(true);
            builder.isViewMode(true);
            builder.setPopupCallback(new DlnaTypeSelectPopupListener(DlnaTypeSelectActivity.this));
            loadingWindow = new LoadingWindow(DlnaTypeSelectActivity.this, progressMsg);
            builder.asCustom(loadingWindow);
            // show() returns the popup itself; it is cast back so the field keeps a reference that
            // hideLoadingPopup can dismiss.
            loadingWindow = (LoadingWindow) loadingWindow.show();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    private void hideLoadingPopup() {
        // The null check and the reset make repeated calls after the first do nothing.
        if (loadingWindow != null) {
            loadingWindow.dismiss();
            loadingWindow = null;
        }
    }

    /**
     * Finishes this screen when the clearAllActivity tag is posted on EventBus; the String payload
     * is ignored.
     */
    @Subscriber(tag = "clearAllActivity")
    public void clearAllActivity(String tag) {
        finish();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_view) {
            finish();
        } else if (view.getId()==R.id.rl_photo_layout){
            // The popup goes up before the browser call, so an open that fails leaves the user
            // looking at the connecting message.
            showLoadingPopup();
            // Left set only when no browser could open yet, so the handler opens the same browser
            // once a renderer is available, and a browser opened here is not opened again.
            pendingType = DlnaManager.getInstance(XbhApplication.getInstance()).openPhotoBrowser(DlnaTypeSelectActivity.this) ? 0 : 1;
        }else if(view.getId()==R.id.rl_video_layout){
            showLoadingPopup();
            pendingType = DlnaManager.getInstance(XbhApplication.getInstance()).openVideoBrowser(DlnaTypeSelectActivity.this) ? 0 : 2;
        }else if(view.getId()==R.id.rl_music_layout){
            showLoadingPopup();
            pendingType = DlnaManager.getInstance(XbhApplication.getInstance()).openAudioBrowser(DlnaTypeSelectActivity.this) ? 0 : 3;
        }else if(view.getId()==R.id.iv_about){
            // An About popup that is still open is closed before a new one is built, so
            // aboutWindow refers to at most one.
            if (aboutWindow != null) {
                aboutWindow.dismiss();
                aboutWindow = null;
            }
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(DlnaTypeSelectActivity.this);
            builder.hasBlurBg(false);
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(true);
            aboutWindow = new AboutWindow(DlnaTypeSelectActivity.this);
            builder.asCustom(aboutWindow);
            aboutWindow = (AboutWindow) aboutWindow.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_type_select_layout);
        backView=findViewById(R.id.back_view);
        photoLayout=findViewById(R.id.rl_photo_layout);
        videoLayout=findViewById(R.id.rl_video_layout);
        audioLayout=findViewById(R.id.rl_music_layout);
        backView.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        audioLayout.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
        findViewById(R.id.iv_about).setOnClickListener(this);
        Constant.isDLNA=true;
        //判断是否是手机投屏到电视的功能并且全局赋值
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(aboutWindow!=null){
            aboutWindow.dismiss();
            aboutWindow=null;
        }
        hideLoadingPopup();
        // Drops every queued message and runnable, so the handler cannot open a browser or touch
        // popups after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        setResult(2);
        // Clears the global flag set in onCreate, and unregisters so EventBus stops delivering
        // clearAllActivity to a destroyed instance.
        Constant.isDLNA=false;
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected int getFragmentContentId() {
        return 0;
    }
}
