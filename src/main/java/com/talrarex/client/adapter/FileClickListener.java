/*
 * Per-row click handler that FileAdapter creates on each bind. It holds the adapter plus that
 * row's position and item, and forwards them to the adapter's listener when the row is tapped.
 */
package com.talrarex.client.adapter;

import android.annotation.SuppressLint;
import android.view.View;

import com.talrarex.client.entity.FileInfo;

class FileClickListener implements View.OnClickListener {
    final FileAdapter adapter;
    final int position;
    final FileInfo file;

    FileClickListener(FileAdapter adapter, int position, FileInfo file) {
        this.adapter = adapter;
        this.position = position;
        this.file = file;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onClick(View view) {
        // Checked on every tap; with no listener set, the click is dropped.
        if (adapter.listener != null) {
            adapter.listener.onFileClick(view, this.position, file);
        }
    }
}
