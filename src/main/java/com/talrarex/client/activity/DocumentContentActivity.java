/*
 * Lists local files, uploads the one the user taps to the remote side over FTP, then asks the
 * remote side to open it. A tap sets pendingAction to ACTION_OPENFLAG and goes through doAction.
 * Under moderator control, doAction shows a waiting popup and posts a setModeratorControl request;
 * otherwise it runs executeAction directly. For ACTION_OPENFLAG, executeAction shows the upload
 * dialog and posts ServerInfo, and the UPLOADFILE event that follows carries the FTP login and
 * remote path and starts DocumentUploadThread. The handler turns what=0, 1 and 2 into failure,
 * success and progress; success repeats the doAction step with ACTION_OPENFILE, which publishes
 * remoteFolder and posts openRemoteFilePath.
 */
package com.talrarex.client.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.gardelia.dlna.util.DlnaUtils;
import com.ralrara.common.ftpclient.manager.FtpConfig;
import com.ralrara.common.ftpclient.manager.FtpManager;
import com.ralrara.common.ftpclient.manager.FtpManagerHolder;
import com.talrarex.client.R;
import com.talrarex.client.adapter.FileAdapter;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.FTPLoginInfoAndRmotePath;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.entity.ModeratorControlEvent;
import com.talrarex.client.view.dialog.RequestDialog;
import com.talrarex.client.view.dialog.UploadFileProgressDialog;
import com.talrarex.client.view.toast.ToastCustom;
import com.talrarex.client.view.xpopup.LoadingWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//文档打开的界面
public class DocumentContentActivity  extends BaseActivity implements View.OnClickListener {
    /** TAG for debug. */
    static final String TAG = DocumentContentActivity.class.getSimpleName();

    private ImageView backView;
    private RequestDialog requestDialog;
    /**
     * Step being run or waiting for a moderator answer: ACTION_OPENFLAG (5) uploads,
     * ACTION_OPENFILE (9) opens, and 0 follows executeAction or resetUpload.
     */
    int pendingAction;
    private FTPLoginInfoAndRmotePath loginInfo;
    /**
     * Remote folder handed to the opener through Constant.ftpremotefilepath in executeAction.
     */
    String remoteFolder;
    boolean remoteFileExists;
    FileInfo fileInfo;
    private List<FileInfo> files = new ArrayList<>();
    private FileAdapter adapter = null;
    FtpManager ftpManager = null;
    private RecyclerView recyclerView;// RecyclerView对象
    private View emptyView;// 空视图对象
    private UploadFileProgressDialog uploadDialog;
    /**
     * Decides which toast handleOpenFileComplete shows.
     */
    boolean isMouseMode = false;
    private boolean isSupportRemoteMouse = false;//是否支持远程鼠标模式



    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://上传失败
                    dismissUploadDialog();
                    ToastUtils.showShort(getResources().getString(R.string.string_uploadfaliname));
                    break;
                case 1://上传成功
                    dismissUploadDialog();
                    //request action
                    pendingAction = ACTION_OPENFILE;
                    doAction(DocumentContentActivity.this,pendingAction);
                    break;
                case 2://正在上传
                    if (uploadDialog != null) {
                        long bytesWritten = msg.getData().getLong("bytesWritten");
                        long totalSize = msg.getData().getLong("totalSize");
                        // Multiplying by 1.0f makes the division float, so 512 of 2048 bytes gives
                        // 25.0 and shows "25%" instead of an integer 0; a totalSize of 0 gives
                        // Infinity or NaN, not an exception.
                        float percentage = bytesWritten * 1.0f / totalSize * 100;
                        String percentText=String.format("%.0f", percentage);
                        uploadDialog.setPercentage(percentText+ "%");
                    }
                    break;

            }
        }
    };
    private Runnable timeoutRunnable = null;
    LoadingWindow loadingWindow = null;
    /**
     * Dismisses and forgets the popup created by doAction; with no popup it does nothing.
     */
    final void hideLoadingPopup() {
        if (loadingWindow != null) {
            loadingWindow.dismiss();
            loadingWindow = null;
        }
    }

    // 超时后取消计时并隐藏加载弹窗
    private class HideLoadingRunnable implements Runnable {
        @Override
        public void run() {
            // Clearing the timeout field first lets a later startTimeout arm a new timeout after
            // this one has fired.
            cancelTimeout(DocumentContentActivity.this);
            hideLoadingPopup();
        }
    };

    /**
     * Schedules HideLoadingRunnable 30 seconds ahead only when none is pending, so further calls
     * do not push the deadline back.
     */
    static void startTimeout(DocumentContentActivity activity) {
        if (activity.timeoutRunnable == null) {
            activity.timeoutRunnable = activity.new HideLoadingRunnable();
            activity.handler.postDelayed(activity.timeoutRunnable, 30 * 1000);
        }
    }

    /**
     * Removes the pending timeout and clears the field, so the next startTimeout can schedule a
     * fresh one.
     */
    static void cancelTimeout(DocumentContentActivity activity) {
        if (activity.timeoutRunnable != null) {
            activity.handler.removeCallbacks(activity.timeoutRunnable);
        }
        activity.timeoutRunnable = null;
    }

    /**
     * Re-reads the local file list and hands it to the adapter; the activity's own list is
     * replaced too, so both refer to the same data.
     */
    static void refreshFileList(DocumentContentActivity activity) {
        List<FileInfo> files = DlnaUtils.getFiles(activity);
        activity.files = files;
        activity.adapter.refreshFiles(files);
    }
    static void doAction(DocumentContentActivity activity,int requestAction) {
        // Under moderator control the action is not run here: the waiting popup stays until
        // hideLoadingPopup removes it, for example when handleModeratorControlEvent arrives, and
        // that handler runs pendingAction, not requestAction.
        if (Constant.hasModeratorControl) {
            String progressMsg = activity.getString(R.string.string_wait_moderator_response);
            activity.hideLoadingPopup();
            com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(activity);
            builder.hasBlurBg(true);
            builder.isDestroyOnDismiss(true);
            builder.dismissOnTouchOutside(false);
            // Neither back nor outside touches close this popup, so the user cannot skip the
            // moderator wait from here.
            builder.dismissOnBackPressed(false);
            builder.isViewMode(true);
            builder.setPopupCallback(new DocumentPopupListener(activity));
            activity.loadingWindow = new LoadingWindow(activity, progressMsg);

            builder.asCustom(activity.loadingWindow);
            activity.loadingWindow = (LoadingWindow) activity.loadingWindow.show();
            EventBus.getDefault().post(new ModeratorControlEvent(requestAction, 0), "setModeratorControl");
        } else {
            activity.executeAction(requestAction);
        }
    }
    /**
     * Runs one step of the upload-then-open flow; any other value, such as 0, matches neither
     * branch and only resets pendingAction.
     */
    private void executeAction(int action) {
        if (action == ACTION_OPENFLAG) {
            // An earlier upload dialog is dismissed even if it is not showing, before a new one
            // replaces the field.
            if (uploadDialog != null) {
                uploadDialog.dismiss();
            }
            uploadDialog = new UploadFileProgressDialog(this);
            uploadDialog.setOnDialogListener(new UploadCancelListener(this));
            uploadDialog.show();
            EventBus.getDefault().post("", "ServerInfo");
            // fileInfo must have been set by a file tap before this runs.
            uploadDialog.setFileName(fileInfo.getFileName());
        } else if (action == ACTION_OPENFILE) {
            Constant.ftpremotefilepath = remoteFolder;
            EventBus.getDefault().post("", "openRemoteFilePath");
            //关闭对应的dialog
            dismissUploadDialog();
            // The screen stays open when the user lacks operate permission, so denied and waiting
            // answers leave the file list visible.
            if(Constant.couldOperate) finish();
        }
        pendingAction = 0;
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_view) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_content_layout);
        EventBus.getDefault().register(this);
        isSupportRemoteMouse = getIntent().getBooleanExtra("isSupportRemoteMouse",false);
        files = DlnaUtils.getFiles(this);
        FtpManagerHolder manager = (FtpManagerHolder) FtpManagerHolder.getInstance();
        ftpManager = manager.getManager();
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        adapter = new FileAdapter(this, files);
        recyclerView.setAdapter(adapter);// 给RecyclerView对象设置适配器
        recyclerView.setLayoutManager(new LinearLayoutManager(this));// 给RecyclerView对象设置布局管理器
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.crlf_article_divider));
        recyclerView.addItemDecoration(divider);
        // 设置点击事件
        adapter.setOnFileItemClickListener(new FileAdapter.OnFileItemClickListener() {

            @Override
            public void onFileClick(View view, int position, FileInfo file) {
                // The parent-folder entry is ignored.
                if(file.getFileName().equals("../")){
                    return;//防止递归返回根目录
                }
                // The position is stored before the isFile check, so tapping a folder still
                // records it.
                Constant.seldirectory = position;
                if(!file.isFile()) { return;}
                //判断是否有权限操作文件
                if (Constant.couldOperate) {
                    //打开文件
                    File uploadFile = new File(file.getFilePath());
                    // Integer division rounds down: a file of 100 MiB plus one byte gives 100 and
                    // passes, while a 101 MiB file gives 101 and is refused.
                    if(uploadFile.length()/1024/1024>100){
                        ToastUtils.showShort(getResources().getString(R.string.string_remotefilesize));
                        return;
                    }
                    fileInfo = file;//更改了该全局变量将其传到后面获取uri中使用
                    pendingAction=ACTION_OPENFLAG;//代表先执行文档上传操作
                    doAction(DocumentContentActivity.this,pendingAction);
                }

            }
        });
        // 有文件时显示列表，否则显示空视图
        if (files != null && files.size() != 0) {
            // The list or the empty view is chosen only here, from the list loaded in onCreate.
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The dialogs, the loading popup and its timeout are released while the window still
        // exists, before super.onDestroy.
        dismissUploadDialog();
        hideLoadingPopup();
        dismissRequestDialog();
        cancelTimeout(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getFragmentContentId() {
        return 0;
    }


    private void dismissRequestDialog() {
        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.dismiss();
            requestDialog = null;
        }
    }

    /**
     * Values stored in pendingAction and carried as the action inside ModeratorControlEvent.
     */
    private final static int ACTION_OPENFLAG = 5;
    private final static int ACTION_OPENFILE = 9;

    @Subscriber(tag = "handleModeratorControlEvent")
    public void handleModeratorControlEvent(int event) {
        // Events are ignored while the decor view is not visible, so only a visible screen acts on
        // a moderator answer.
        if(getWindow().getDecorView().getVisibility()!=View.VISIBLE) return;
        // Every answer ends the moderator wait, so the waiting popup from doAction is closed
        // first.
        hideLoadingPopup();
        switch (event) {
            case 1:
                //获取投屏权限成功
                Constant.couldOperate=true;
                dismissRequestDialog();
                executeAction(pendingAction);
                break;
            case 2:
                //申请被拒绝
                if(pendingAction!=ACTION_OPENFILE) {
                    dismissRequestDialog();
                    dismissUploadDialog();
                    Constant.couldOperate = false;
                    //开始弹出请求操作
                    requestDialog = new RequestDialog(this, false, getString(R.string.string_control_forbidde), getString(R.string.string_request_control), new RequestDialog.OnConfirm() {
                        @Override
                        public void onConfirm() {
                            EventBus.getDefault().post(new ModeratorControlEvent(pendingAction, 1), "setModeratorControl");
                        }
                    });
                    requestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    requestDialog.show();
                    Window dialogWindow = requestDialog.getWindow();
                    dialogWindow.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    dialogWindow.setGravity(Gravity.CENTER);
                }else{
                    Constant.couldOperate=false;
                    executeAction(pendingAction);
                }
                break;
            case 3:
                //等待响应
                if(pendingAction!=ACTION_OPENFILE) {
                    Constant.couldOperate = false;
                    ToastCustom.showToast(this, getString(R.string.string_control_weaponse));
                }else{
                    Constant.couldOperate=false;
                    executeAction(pendingAction);
                }
                break;
            case 4:
                //被管理员被动收回
                Constant.couldOperate=false;
                // After a passive revoke the pending step still runs, with couldOperate false.
                executeAction(pendingAction);
                break;
            case 5:
                //管理员收回授权成功
                dismissRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke));
                break;
            case 6:
                //管理员收回授权失败
                dismissRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke_fail));
                break;

        }
    }
    @Subscriber(tag = "UPLOADFILE")
    public void handleUpLoadFile(FTPLoginInfoAndRmotePath loginInfoAndRmotePath) {
        // Kept in a field; the FTP config it carries is applied to the shared manager before each
        // upload.
        loginInfo = loginInfoAndRmotePath;
        //请求FTP服务器
        FtpConfig config = loginInfo.getnFtpLoginParam();
        ftpManager.setConfig(config);
        //获取文件的信息
        File uploadFile = new File(fileInfo.getFilePath());
        //获取上传的地址
        String remotePath = loginInfo.getRemotePath();
        // start() runs the upload on a separate thread, so the UI thread stays free.
        DocumentUploadThread uploadThread = new DocumentUploadThread(this, uploadFile, remotePath);
        uploadThread.start();
    }
    /**
     * Closes the upload dialog and clears pendingAction, so a moderator answer that arrives
     * afterwards runs executeAction(0), which does nothing.
     */
    void resetUpload() {
        dismissUploadDialog();
        pendingAction = 0;
    }
    //关闭上传进度对话框
    final void dismissUploadDialog() {
        // A dialog that exists but is not showing keeps its reference.
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }


    @Subscriber(tag = "OPENFILECOMPLEMTE")
    public void handleOpenFileComplete(String message) {
        // Acts only when the starter passed isSupportRemoteMouse and the user holds operate
        // permission; it then shows a toast chosen by isMouseMode and posts RemoteMouse.
        if(isSupportRemoteMouse){
            if(Constant.couldOperate){
                if(isMouseMode){
                    ToastUtils.showShort(getResources().getString(R.string.string_mousemode_success));
                }else{
                    ToastUtils.showShort(getResources().getString(R.string.string_mousemode_faliname));
                }
                EventBus.getDefault().post("", "RemoteMouse");
            }
        }
    }
    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        // Losing the connection closes this screen.
        finish();
    }

}
