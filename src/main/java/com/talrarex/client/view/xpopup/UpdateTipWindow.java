/*
 * Centered popup announcing an app update from a JsonBeanList.ListBean: it shows the version name,
 * the description and a DownloadProgressButton. When isForce is true the close icon is hidden,
 * leaving the update button as the only action. Clicks go to an optional OnClickBottomListener.
 * The close icon notifies the listener and then dismisses. The update button leaves the popup open
 * and passes the button itself to the listener.
 */
package com.talrarex.client.view.xpopup;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.talrarex.client.R;
import com.talrarex.client.ota.bean.JsonBeanList;
import com.talrarex.client.view.DownloadProgressButton;

/**
 * Description: 版本更新的弹窗
 *
 */
public class UpdateTipWindow extends CenterPopupView implements View.OnClickListener{

    private TextView tvAppVersion,tvText;
    private JsonBeanList.ListBean jsonBean;
    private ImageView ivClose;
    private DownloadProgressButton btnUpdateNow;
    private  UpdateTipWindow.OnClickBottomListener onClickBottomListener;
    private boolean isForce = false;

    public UpdateTipWindow(@NonNull Context context,JsonBeanList.ListBean bean,boolean isForce) {
        super(context);
        jsonBean = bean;
        this.isForce = isForce;
    }
    private void initView(){
        tvAppVersion = findViewById(R.id.tv_app_version);
        tvText = findViewById(R.id.tv_text);
        ivClose = findViewById(R.id.iv_close);
        // A forced update hides the close icon, so the popup can only be left through the update
        // button's listener.
        ivClose.setVisibility(isForce ? View.GONE : View.VISIBLE);
        btnUpdateNow = findViewById(R.id.btn_update_now);
        btnUpdateNow.setShowBorder(false);
        btnUpdateNow.setCurrentText(getResources().getString(R.string.update_now));
        // The radius is 5dp converted to pixels for the screen density and truncated by the cast;
        // at density 2.75, for example, 13.75 becomes 13 px.
        btnUpdateNow.setButtonRadius((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getContext().getResources().getDisplayMetrics()));
        btnUpdateNow.postInvalidate();
        ivClose.setOnClickListener(this);
        btnUpdateNow.setOnClickListener(this);

        // A null or empty version name or description leaves whatever text the layout already
        // holds.
        if (!TextUtils.isEmpty(jsonBean.getVersionName())){
            tvAppVersion.setText(jsonBean.getVersionName());
        }
        if (!TextUtils.isEmpty(jsonBean.getDescribe())){
            // Each underscore, together with any whitespace after it, becomes a line break; for
            // example, "Fix A_ Fix B" becomes "Fix A\nFix B".
            tvText.setText(jsonBean.getDescribe().replaceAll("_\\s*","\n"));
        }
    }
    @Override
    protected int getImplLayoutId() {
        return R.layout.update_tip_window;
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        initView();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            if (onClickBottomListener != null) {
                onClickBottomListener.onNegativeClick();
            }
            // The listener runs before the popup is dismissed.
            dismiss();
        } else if (id == R.id.btn_update_now) {
            // No dismiss here: the popup stays up, and the listener receives the button so it can
            // work with it.
            if (onClickBottomListener != null) {
                onClickBottomListener.onPositiveClick(btnUpdateNow);
            }
        }
    }

    public interface OnClickBottomListener {
        void onNegativeClick();

        void onPositiveClick(DownloadProgressButton btnUpdate);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public UpdateTipWindow setOnClickBottomListener(UpdateTipWindow.OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }
}
