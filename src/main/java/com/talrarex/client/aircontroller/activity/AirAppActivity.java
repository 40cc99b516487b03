/*
 * Shows a list of apps requested from the touch server in a four-column grid. onCreate shows a
 * loading dialog, asks the server for the list after one second and arms a 30-second timeout. The
 * list arrives as JSON through the event-bus subscriber tagged "RemoteControllerMsg", replaces the
 * adapter's data and hides the dialog. If no reply comes first, the handler hides the dialog and
 * shows a timeout toast. Item taps go to AppSelectListener, which receives this activity.
 */
package com.talrarex.client.aircontroller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.gardelia.dlna.view.decoration.GridSpacingItemDecoration;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.enums.PopupStatus;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.aircontroller.TouchServerHolder;
import com.talrarex.client.aircontroller.adapter.AppListAdapter;
import com.talrarex.client.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

public class AirAppActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = AirAppActivity.class.toString();


    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    int keyId = -1;
    boolean shouldReturn = false;
    private List<AppInfo> appList = new ArrayList<>();
    /**
     * Every message on this handler counts as the timeout. Because the popup status is checked
     * first, a list that already arrived and hid the popup makes the late timeout do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mLoadingPopup != null && mLoadingPopup.popupStatus == PopupStatus.Show){
                hideSystemLoadingPopup();
                ToastUtils.showShort(getResources().getString(R.string.app_request_timeout));
            }
        }
    };


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only single-pointer events reach the views; a two-finger touch returns false and is
        // dropped.
        return ev.getPointerCount() == 1 && super.dispatchTouchEvent(ev);
    }

    @Subscriber(tag = "RemoteControllerMsg")
    public void handleRemoteControllerMsg(String msg) {
       try {

           // Malformed JSON throws inside the try, so the old list and the loading dialog stay and
           // only a stack trace is printed. The 30-second timeout then still ends the dialog.
           appList = (new Gson().fromJson(msg, new TypeToken<List<AppInfo>>() {}.getType()));
           adapter.setApps(appList);
           adapter.notifyDataSetChanged();
           hideSystemLoadingPopup();

       }catch(Exception e){
           e.printStackTrace();
       }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_back) {
            finish();
        }
    }

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_app);
        shouldReturn = getIntent().getBooleanExtra("shouldReturn", false);
        keyId = getIntent().getIntExtra("keyId", -1);
        recyclerView = findViewById(R.id.app_list_rv);
        recyclerView.setHasFixedSize(true);
        appList.clear();

        adapter = new AppListAdapter();
        adapter.setApps(appList);
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(AirAppActivity.this, 4);
        gridLayoutManager.offsetChildrenHorizontal(5);
        gridLayoutManager.offsetChildrenVertical(5);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(AirAppActivity.this, 5, 15, 5));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AppSelectListener(this));
        showSystemLoadingDialog(getResources().getString(R.string.send_get_app_list));
        // The request is sent one second after the dialog appears. If no server is held at that
        // moment, nothing is sent, and only the timeout will close the dialog.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                //execute the task
                if(TouchServerHolder.getServer() != null) {
                    TouchServerHolder.getServer().getAppList();
                }

            }
        }, 1000);
        // handleMessage ignores the message code 1, so this message serves purely as a timer
        // firing 30 s after onCreate.
        handler.sendEmptyMessageDelayed(1, 30000);
    }

    @Override
    protected void onDestroy() {
        // Clearing every callback and message stops both the pending request and the timeout from
        // running after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



}
