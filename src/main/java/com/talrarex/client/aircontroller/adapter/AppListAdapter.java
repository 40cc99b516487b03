/*
 * Shows a list of AppInfo entries in a RecyclerView, each row with an icon decoded from a Base64
 * string and a name. setApps must supply the list before the adapter is attached, since
 * getItemCount reads it directly. An optional OnItemClickListener receives the tapped app and its
 * position.
 */
package com.talrarex.client.aircontroller.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;
import com.talrarex.client.entity.AppInfo;

import java.util.Base64;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AppInfo> apps;

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appHolder = (AppViewHolder) holder;
        final AppInfo app = apps.get(position);
        // Below Android O the byte array stays empty, so decodeByteArray returns null and the icon
        // view is left untouched.
        byte[] iconBytes = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            iconBytes = Base64.getDecoder().decode(app.getIcon());
        }
        Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        if (icon != null) {
            appHolder.iconView.setImageBitmap(icon);
        }
        appHolder.nameView.setText(app.getName());
        // The listener field is read when the row is tapped, not when it is bound, so a listener
        // set later still receives clicks; the position passed is the one captured at bind time.
        appHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(app, position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_layout, null);
        return new AppViewHolder(view);
    }

    /**
     * Callback for a tapped row; it is null-checked, so registering one is optional.
     */
    public interface OnItemClickListener {
        void onItemClick(AppInfo app, int position);
    }

    /**
     * Caches the icon, name and clickable container views, found once per inflated row.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameView;
        LinearLayout container;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_app);
            nameView = itemView.findViewById(R.id.name_app);
            container = itemView.findViewById(R.id.container_app);
        }
    }
}
