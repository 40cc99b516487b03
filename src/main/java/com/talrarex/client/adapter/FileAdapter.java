/*
 * Shows a list of files as rows with a name, a formatted size and a type icon, and reports row
 * taps to one registered listener. onCreateViewHolder inflates the row layout into a
 * FileViewHolder, and onBindViewHolder fills it from the backing list and attaches a
 * FileClickListener. That click listener reads the adapter's listener field at tap time, so a
 * listener set after binding still takes effect. refreshFiles replaces the list contents in place
 * and asks for a full rebind.
 */
package com.talrarex.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardelia.dlna.util.DlnaUtils;
import com.talrarex.client.R;
import com.talrarex.client.entity.FileInfo;

import java.util.List;

public class FileAdapter extends RecyclerView.Adapter {
    /**
     * Backing list passed in by the caller; the adapter keeps and changes that same list object.
     */
    private List<FileInfo> files;
    /**
     * Package-visible so FileClickListener can read it; it stays null until set, and taps are then
     * ignored.
     */
    OnFileItemClickListener listener;

    public interface OnFileItemClickListener {
        void onFileClick(View view, int position, FileInfo fileInfo);
    }

    public FileAdapter(Context context, List<FileInfo> list) {
        this.files = list;
    }

    public void setOnFileItemClickListener(OnFileItemClickListener onFileItemClickListener) {
        this.listener = onFileItemClickListener;
    }

    public void refreshFiles(List<FileInfo> list) {
        // Clearing and refilling keeps the list object the constructor received rather than
        // switching to the argument.
        this.files.clear();
        this.files.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        FileInfo fileInfo = this.files.get(position);
        // A fresh listener on each bind captures this row's position and item, so a tap reports
        // the values from the most recent bind.
        fileViewHolder.itemView.setOnClickListener(new FileClickListener(this, position, fileInfo));
        fileViewHolder.nameView.setText(fileInfo.getFileName());
        fileViewHolder.sizeView.setText(DlnaUtils.formatFileSize(fileInfo.getFileSize()));
        // Extensions are matched by suffix in this order: pdf, then ppt or pptx, then doc or docx,
        // then xls or xlsx. Any other extension sets no icon here. For example, "pptx" fails the
        // "ppt" suffix test, passes the "pptx" test and gets the ppt icon.
        if (!fileInfo.getExtendName().endsWith("pdf")) {
            if (!fileInfo.getExtendName().endsWith("ppt") && !fileInfo.getExtendName().endsWith("pptx")) {
                if (!fileInfo.getExtendName().endsWith("doc") && !fileInfo.getExtendName().endsWith("docx")) {
                    if (fileInfo.getExtendName().endsWith("xls")) {
                        fileViewHolder.iconView.setBackgroundResource(R.mipmap.xcast_file_xlsx);
                    } else if (fileInfo.getExtendName().endsWith("xlsx")) {
                        fileViewHolder.iconView.setBackgroundResource(R.mipmap.xcast_file_xlsx);
                    }
                } else {
                    fileViewHolder.iconView.setBackgroundResource(R.mipmap.xcast_file_docs);
                }
            } else {
                fileViewHolder.iconView.setBackgroundResource(R.mipmap.xcast_file_ppt);
            }
        } else {
            fileViewHolder.iconView.setBackgroundResource(R.mipmap.xcast_file_pdf);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return new FileViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file, viewGroup, false));
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        TextView sizeView;

        public FileViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.nameView);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rlRoot);
            this.iconView = view.findViewById(R.id.iconView);
            this.sizeView = view.findViewById(R.id.sizeView);
        }
    }
}
