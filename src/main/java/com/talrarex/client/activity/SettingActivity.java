/*
 * Settings screen with device rename, a log viewer, an about window, a note-pen switch and a
 * reverse-control switch. The CONNECT extra and Constant.isBaseProduct decide which rows are
 * visible. Each popup is kept in a field, so opening it again or destroying the screen first
 * dismisses the earlier one. The note-pen choice is saved to SharedPreferences under
 * CAST_NOTE_PEN. Reverse control is held only in Constant.CAST_REVERSE_CONTROL, and turning it on
 * opens accessibility settings when GlobalActionBarService is not running.
 */
package com.talrarex.client.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.talrarex.client.R;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.utils.UiHelper;
import com.talrarex.client.view.IOSSwitchButton;
import com.talrarex.client.view.dialog.DeviceNameInputDialog;
import com.talrarex.client.view.dialog.LogDialog;
import com.talrarex.client.view.xpopup.AboutWindow;

import java.util.List;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    private BasePopupView logDialog;
    private BasePopupView deviceNameDialog = null;
    private AboutWindow aboutWindow;

    private boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setTranslucentStatusBar(this, 0);
        UiHelper.setLightStatusBar(this, true);
        setContentView(R.layout.activity_setting);
        connected = getIntent().getBooleanExtra("CONNECT", false);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.ll_about_layout).setOnClickListener(this);
        findViewById(R.id.ll_change_name).setOnClickListener(this);
        findViewById(R.id.tv_log_manager).setOnClickListener(this);
        // Exactly one of the rename row and the rename tips row is hidden. A base product also
        // hides the tips row and the reverse-control row.
        if (connected) {
            findViewById(R.id.ll_change_name).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_change_devices_name_tips).setVisibility(View.GONE);
        }
        if(Constant.isBaseProduct) {
            findViewById(R.id.ll_change_devices_name_tips).setVisibility(View.GONE);
            findViewById(R.id.layout_reverse_control).setVisibility(View.GONE);
        }

        IOSSwitchButton cb_note_pen = findViewById(R.id.cb_note_pen);
        // The stored value defaults to false and is cast to Boolean before use.
        cb_note_pen.setCheck((Boolean)SharedPreferencesUtil.getData("CAST_NOTE_PEN", false));
        cb_note_pen.setSwitchListener((isOpen) -> {
            SharedPreferencesUtil.putData("CAST_NOTE_PEN", isOpen);
        });
        IOSSwitchButton cb_reverse_control = findViewById(R.id.cb_reverse_control);
        // The switch shows as on only when both conditions hold. For example, if
        // CAST_REVERSE_CONTROL is true but the service has stopped, the switch shows off while the
        // constant stays true.
        boolean flag = Constant.CAST_REVERSE_CONTROL && isServiceRunning(SettingActivity.this, "com.talrarex.client.GlobalActionBarService");

        cb_reverse_control.setCheck(flag);
        cb_reverse_control.setSwitchListener(this::setReverseControl);
    }


    /**
     * Compares the class name of each of up to 100 running services with serviceName. An empty
     * list gives false.
     */
    private boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(100);

        if (!(runningServices.size() < 0)) {
            for (int i = 0; i < runningServices.size(); i++) {
                if (runningServices.get(i).service.getClassName().equals(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setReverseControl(boolean reverseControl) {
        // The constant is updated in both directions. Switching off does nothing more and does not
        // stop the service.
        Constant.CAST_REVERSE_CONTROL = reverseControl;
        if(reverseControl) {
            boolean flag = isServiceRunning(SettingActivity.this, "com.talrarex.client.GlobalActionBarService");
            if(!flag) {
                Intent accessibleIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // The accessibility settings screen is opened in a new task.
                accessibleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(accessibleIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.ll_back) {
            finish();
        } else if(id == R.id.tv_log_manager) {
            // An earlier log dialog is dismissed only if it is still showing. A fresh dialog is
            // built on every tap.
            if(logDialog != null && logDialog.isShow()) {
                logDialog.dismiss();
                logDialog = null;
            }
            BasePopupView dialog = new LogDialog(this);
            XPopup.Builder builder = new XPopup.Builder(this);
            builder.hasBlurBg(false);
            // Each popup is destroyed on dismiss, which is why a new instance is built every time
            // instead of being shown again.
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(Boolean.TRUE);
            builder.asCustom(dialog);
            logDialog = dialog.show();
        } else if(id == R.id.ll_change_name) {
            if (deviceNameDialog != null) {
                deviceNameDialog.dismiss();
                deviceNameDialog = null;
            }
            // The rename dialog is pre-filled with Constant.deviceName, and its buttons are
            // handled by DeviceNameDialogListener.
            BasePopupView dialog = new DeviceNameInputDialog(this, Constant.deviceName)
                    .setOnClickBottomListener(new DeviceNameDialogListener(SettingActivity.this));
            XPopup.Builder builder = new XPopup.Builder(this);
            builder.hasBlurBg(false);
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(Boolean.TRUE);
            builder.autoFocusEditText(true);
            builder.autoOpenSoftInput(Boolean.TRUE);
            builder.asCustom(dialog);
            deviceNameDialog = dialog.show();

        } else if (id == R.id.ll_about_layout) {
            if (aboutWindow != null) {
                aboutWindow.dismiss();
                aboutWindow = null;
            }
            // about layout
            XPopup.Builder builder = new XPopup.Builder(this);
            builder.hasBlurBg(false);
            builder.isDestroyOnDismiss(true);
            builder.hasShadowBg(Boolean.TRUE);
            // This local variable shadows the field. The field is assigned the shown window on the
            // next line.
            AboutWindow aboutWindow = new AboutWindow(this);
            builder.asCustom(aboutWindow);
            this.aboutWindow = (AboutWindow)aboutWindow.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any popup still held when the screen goes away. The log dialog is dismissed
        // only if it is showing; the other two are dismissed whenever they are non-null.
        if(logDialog != null && logDialog.isShow()) {
            logDialog.dismiss();
            logDialog = null;
        }
        if(aboutWindow != null) {
            aboutWindow.dismiss();
            aboutWindow = null;
        }
        if(deviceNameDialog != null) {
            deviceNameDialog.dismiss();
            deviceNameDialog = null;
        }
    }
}
