/*
 * A full-width popup whose content view is a RecyclerView filled by FolderAdapter, one row per
 * folder group with its name and image count. The popup is focusable and also closes on outside
 * touches. Its dismiss override first closes the window and then calls the arrow listener, if one
 * is set. The popup itself wires only the arrow callback, so callers set the folder listener
 * through getAdapter.
 */
package com.gardelia.dlna.activity.photo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardelia.dlna.activity.photo.bean.FolderGroup;
import com.talrarex.client.R;

import java.util.List;

/**
 * Drop-down list of the photo folders; a tap on a folder goes to the adapter's folder listener,
 * and closing the popup turns the title arrow back.
 */
public class CategoryPopup extends PopupWindow {
    private final FolderAdapter adapter;
    private ArrowRotateListener arrowListener;

    public CategoryPopup(Context context, List<FolderGroup> groups) {
        // The root of popup_category must be a RecyclerView, because the content view is cast to
        // one below; the final true makes the window focusable.
        super(LayoutInflater.from(context).inflate(R.layout.popup_category, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The adapter keeps the caller's list itself, not a copy, so later changes to that list
        // show once the adapter is notified.
        adapter = new FolderAdapter(groups);
        RecyclerView list = (RecyclerView) getContentView();
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        setOutsideTouchable(true);
    }

    public FolderAdapter getAdapter() {
        return adapter;
    }

    public void setArrowListener(ArrowRotateListener arrowListener) {
        this.arrowListener = arrowListener;
    }

    /**
     * The arrow callback runs only after the window is gone, and only when a listener was set.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (arrowListener != null) {
            arrowListener.collapseArrow();
        }
    }

    public interface ArrowRotateListener {
        void collapseArrow();
    }

    public interface OnFolderClickListener {
        void onFolderClick(FolderGroup group);
    }

    /**
     * Rows come straight from the shared groups list; getItemCount reads its size on each layout
     * pass.
     */
    public static class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {
        private final List<FolderGroup> groups;
        private OnFolderClickListener listener;

        FolderAdapter(List<FolderGroup> groups) {
            this.groups = groups;
        }

        public void setOnFolderClickListener(OnFolderClickListener listener) {
            this.listener = listener;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_folder, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The click lambda captures this row's group rather than the position, so a tap
            // reports the group last bound to that holder.
            FolderGroup group = groups.get(position);
            holder.name.setText(group.getName());
            // The count is the item list size at bind time and changes on screen only when the row
            // is bound again.
            holder.count.setText(String.valueOf(group.getItems().size()));
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFolderClick(group);
                }
            });
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * Keeps the two text views of item_category_folder, so binding does no lookups.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView count;

            Holder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tv_folder_name);
                count = itemView.findViewById(R.id.tv_folder_count);
            }
        }
    }
}
