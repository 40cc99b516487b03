/*
 * Uploads one local file named in the launching intent over FTP, asks the remote side to open it,
 * and then finishes. With the fromCamera extra (default true) the upload starts at once. Otherwise
 * it first goes through requestAction, which under moderator control posts a setModeratorControl
 * request and waits for handleModeratorControlEvent. The upload step shows a progress dialog and
 * posts ServerInfo, and the UPLOADFILE event starts FileUploadThread with the FTP login and remote
 * path. The handler maps what=0, 1 and 2 to failure, success and progress; success requests the
 * open step, ACTION_PRODCAMERAIMAGE for camera uploads and ACTION_OPENFILE otherwise.
 */
package com.talrarex.client.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrara.common.ftpclient.manager.FtpConfig;
import com.ralrara.common.ftpclient.manager.FtpManager;
import com.ralrara.common.ftpclient.manager.FtpManagerHolder;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.FTPLoginInfoAndRmotePath;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.entity.ModeratorControlEvent;
import com.talrarex.client.view.dialog.RequestDialog;
import com.talrarex.client.view.dialog.UploadFileProgressDialog;
import com.talrarex.client.view.toast.ToastCustom;

import java.io.File;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//将本机文件上传并在远端打开
public class FileUploadActivity extends BaseActivity implements View.OnClickListener {
    /** TAG for debug. */
    static final String TAG = FileUploadActivity.class.getSimpleName();
    private RequestDialog requestDialog;
    private FileInfo fileInfo;
    FtpManager ftpManager = null;
    private UploadFileProgressDialog uploadDialog;
    /**
     * Step awaiting a moderator answer: ACTION_OPENFLAG uploads, ACTION_OPENFILE or
     * ACTION_PRODCAMERAIMAGE opens; executeAction resets it to 0.
     */
    private int pendingAction;
    /**
     * Read once in onCreate; decides whether the upload needs permission first and which open
     * action follows it.
     */
    private boolean fromCamera;
    private boolean isSupportRemoteMouse = false;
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
                    pendingAction = fromCamera ? ACTION_PRODCAMERAIMAGE : ACTION_OPENFILE;
                    requestAction(pendingAction);
                    break;
                case 2://正在上传
                    if (uploadDialog != null) {
                        long bytesWritten = msg.getData().getLong("bytesWritten");
                        long totalSize = msg.getData().getLong("totalSize");
                        // Float arithmetic: 768 of 1024 bytes gives 75.0, shown as "75%".
                        float percentage = bytesWritten * 1.0f / totalSize * 100;
                        String percentText=String.format("%.0f", percentage);
                        uploadDialog.setPercentage(percentText+ "%");
                    }
                    break;
            }
        }
    };

    /**
     * Under moderator control this only posts the request and shows no popup; the action then runs
     * from handleModeratorControlEvent.
     */
    private void requestAction(int action) {
        if (Constant.hasModeratorControl) {
            EventBus.getDefault().post(new ModeratorControlEvent(action, 0), "setModeratorControl");
        } else {
            executeAction(action);
        }
    }

    private void executeAction(int action) {
        if (action == ACTION_OPENFLAG) {
            FtpManagerHolder manager = (FtpManagerHolder) FtpManagerHolder.getInstance();
            // ftpManager and isSupportRemoteMouse are filled in here, so handleUpLoadFile and
            // handleOpenFileComplete depend on this step having run first.
            ftpManager = manager.getManager();
            isSupportRemoteMouse = getIntent().getBooleanExtra("isSupportRemoteMouse",false);
            dismissUploadDialog();
            uploadDialog = new UploadFileProgressDialog(this);
            uploadDialog.setOnCancelListener(new FileUploadCancelListener(this));
            uploadDialog.setOnDialogListener(new UploadDialogCancelListener(this));
            uploadDialog.show();
            //开始进行上传文件 将文件保存为文件流的形式开始上传
            Intent intent = getIntent();
            // The file comes from the fileInfo extra, and the dialog shows its name.
            fileInfo = intent.getParcelableExtra("fileInfo");
            uploadDialog.setFileName(fileInfo.getFileName());
            EventBus.getDefault().post("", "ServerInfo");
        }else if (action == ACTION_PRODCAMERAIMAGE || action == ACTION_OPENFILE) {
            Constant.ftpremotefilepath = remoteFilePath;
            EventBus.getDefault().post("", "openRemoteFilePath");
            finish();
        }
        pendingAction = 0;
    }

    private void dismissRequestDialog() {
        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.dismiss();
            requestDialog = null;
        }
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
        EventBus.getDefault().register(this);

        // A missing extra counts as a camera upload, which starts without a moderator request.
        fromCamera = getIntent().getBooleanExtra("fromCamera", true);
        if (fromCamera) executeAction(ACTION_OPENFLAG);
        else {
            pendingAction = ACTION_OPENFLAG;
            requestAction(pendingAction);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    private final static int ACTION_OPENFLAG = 5;
    private final static int ACTION_OPENFILE = 9;
    private final static int ACTION_PRODCAMERAIMAGE = 8;

    @Subscriber(tag = "handleModeratorControlEvent")
    public void handleModeratorControlEvent(int event) {
        // Only a visible instance reacts, since other screens subscribe to the same tag.
        if(getWindow().getDecorView().getVisibility()!=View.VISIBLE) return;
        switch (event) {
            case 1:
                //获取投屏权限成功
                Constant.couldOperate=true;
                dismissRequestDialog();
                executeAction(pendingAction);
                break;
            case 2:
                //申请被拒绝
                if(pendingAction!=ACTION_OPENFILE&&pendingAction!=ACTION_PRODCAMERAIMAGE) {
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
                    Constant.couldOperate = false;
                    // Camera uploads also clear the shared Constant.reverse flag before the file
                    // is opened.
                    if (fromCamera) Constant.reverse = false;
                    executeAction(pendingAction);
                }
                break;
            case 3:
                //等待响应
                    if ((pendingAction == ACTION_OPENFILE) || (pendingAction == ACTION_PRODCAMERAIMAGE)) {
                        Constant.couldOperate = false;
                        if (fromCamera) Constant.reverse = false;
                        executeAction(pendingAction);
                    }else{
                        Constant.couldOperate = false;
                        ToastCustom.showToast(this, getString(R.string.string_control_weaponse));
                    }
                break;
            case 4:
                //被管理员被动收回
                Constant.couldOperate=false;
                // The pending step still runs after a passive revoke, with couldOperate false.
                executeAction(pendingAction);
                break;
            case 5:
                //管理员收回授权成功
                dismissRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke));
                // Both revoke results close the screen after the toast.
                finish();
                break;
            case 6:
                //管理员收回授权失败
                dismissRequestDialog();
                ToastCustom.showToast(this, getString(R.string.string_passive_revoke_fail));
                finish();
                break;

        }
    }

    //远程文件路径
    String remoteFilePath;

    @Subscriber(tag = "UPLOADFILE")
    public void handleUpLoadFile(FTPLoginInfoAndRmotePath loginInfoAndRmotePath) {
        //请求FTP服务器
        FtpConfig config = loginInfoAndRmotePath.getnFtpLoginParam();
        // ftpManager is set only in executeAction(ACTION_OPENFLAG), so this event must come after
        // that step.
        ftpManager.setConfig(config);
        //获取文件的信息
        File uploadFile = new File(fileInfo.getFilePath());
        //获取上传的地址
        String remotePath = loginInfoAndRmotePath.getRemotePath();
        FileUploadThread uploadThread = new FileUploadThread(this, uploadFile, remotePath);
        uploadThread.start();
    }

    void onUploadCanceled() {
        // Closes the dialog only; pendingAction keeps its value.
        dismissUploadDialog();
    }

    //关闭上传进度对话框
    final void dismissUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    @Subscriber(tag = "OPENFILECOMPLEMTE")
    public void handleOpenFileComplete(String message) {
        // Posts RemoteMouse only when the starter enabled remote mouse and permission is held;
        // unlike the document screen, it shows no toast.
        if(isSupportRemoteMouse){
            if(Constant.couldOperate){
                //有权限连接
                EventBus.getDefault().post("", "RemoteMouse");
            }
        }
    }
}
