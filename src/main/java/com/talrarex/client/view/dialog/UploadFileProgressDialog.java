/*
 * Shows upload progress: a progress bar, a percentage label, an optional speed label, a file name
 * and a cancel control. The uploader updates it through the setters. These use views looked up in
 * onCreate, which runs during the first show(), so they must be called after show. The cancel
 * control only notifies the listener, which decides whether to stop and dismiss.
 */
package com.talrarex.client.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrarex.client.R;

public class UploadFileProgressDialog extends Dialog {
    private Context context;
    private TextView mPercentageTv;
    private TextView mNetSpeedTv;
    private TextView mFileNameTv;
    private TextView mCancelTv;
    private ProgressBar mProgressBar;
    private OnDialogListener onDialogListener;

    public UploadFileProgressDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.context = context;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_file_progress);
        // A tap outside closes the dialog without calling onDialogListener.
        setCanceledOnTouchOutside(true);
        mPercentageTv = findViewById(R.id.tv_percentage);
        mNetSpeedTv = findViewById(R.id.tv_net_speed);
        mFileNameTv = findViewById(R.id.tv_file_name);
        mProgressBar = findViewById(R.id.progress_bar);
        mCancelTv = findViewById(R.id.cancelTv);
        // Start state: the percentage is shown, the speed is removed from the layout, and the file
        // name is hidden but keeps its space until setFileName.
        mPercentageTv.setVisibility(View.VISIBLE);
        mNetSpeedTv.setVisibility(View.GONE);
        mFileNameTv.setVisibility(View.INVISIBLE);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogListener != null) {
                    onDialogListener.onCancel();
                }
            }
        });
    }

    public UploadFileProgressDialog setFileName(String fileName) {
        mFileNameTv.setText(fileName);
        mFileNameTv.setVisibility(View.VISIBLE);
        return this;
    }

    public void setFileNameVisible(boolean visible) {
        // This uses GONE, unlike the INVISIBLE start state, so hiding the label frees its space.
        mFileNameTv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNetSpeedVisible(boolean visible) {
        mNetSpeedTv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPercentageVisible(boolean visible) {
        mPercentageTv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public UploadFileProgressDialog setNetSpeed(String netSpeed) {
        mNetSpeedTv.setText(netSpeed);
        // Stores the text but keeps the view GONE; only setNetSpeedVisible(true) displays it.
        mNetSpeedTv.setVisibility(View.GONE);
        return this;
    }

    /**
     * Not chained, unlike the text setters; the cancel handler reads it at tap time, so it can be
     * set before or after show.
     */
    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    public UploadFileProgressDialog setPercentage(String percentage) {
        mPercentageTv.setText(percentage);
        // Setting the text also makes the label visible again after setPercentageVisible(false).
        mPercentageTv.setVisibility(View.VISIBLE);
        return this;
    }

    public void setProgress(int progress) {
        // ProgressBar clamps the value into its range, so, for example, 150 on a bar with max 100
        // shows as full.
        mProgressBar.setProgress(progress);
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnDialogListener {
        void onCancel();
    }
}
