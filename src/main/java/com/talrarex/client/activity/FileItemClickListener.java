/*
 * Handles a tap on a document list item. If the file is missing from disk, the user gets a toast
 * and the list is refreshed. Otherwise the file is stored on the activity and handed to doAction.
 */
package com.talrarex.client.activity;

import android.view.View;

import com.talrarex.client.R;
import com.talrarex.client.adapter.FileAdapter;
import com.talrarex.client.entity.FileInfo;
import com.talrarex.client.view.toast.ToastCustom;

import java.io.File;

class FileItemClickListener implements FileAdapter.OnFileItemClickListener {

    final DocumentContentActivity activity;
    FileItemClickListener(DocumentContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileClick(View view, int position, FileInfo fileInfo) {
        if (!new File(fileInfo.getFilePath()).exists()) {
            ToastCustom.showToast(activity, activity.getResources().getString(R.string.document_file_is_not_exists));
            DocumentContentActivity.refreshFileList(activity);
        } else {
            activity.fileInfo = fileInfo;
            // The chosen file and action code 5 are written to the activity's fields before
            // doAction runs, so both values stay on the activity after this call returns.
            activity.pendingAction = 5;
            DocumentContentActivity.doAction(activity, activity.pendingAction);
        }
    }


}
