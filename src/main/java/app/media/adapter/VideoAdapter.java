package app.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;

import java.io.File;
import java.util.ArrayList;

import app.dlna.DlnaManager;
import app.dlna.core.model.DlnaItem;

public class VideoAdapter extends RecyclerView.Adapter {
    /**
     * Every thumbnail load is started with this context, not the row view's.
     */
    private Context context;
    OnItemClickListener listener;
    /**
     * The caller's list, kept by reference, so replaceItems refills it in place.
     */
    ArrayList<DlnaItem> items;
    private int pressedPosition;
    /**
     * -1 means no row is selected; the two toggle listeners set it to a row or back to -1.
     */
    private int selectedPosition;

    public VideoAdapter(final Context context, final ArrayList<DlnaItem> items) {
        this.pressedPosition = -1;
        this.selectedPosition = -1;
        this.context = context;
        this.items = items;
    }

    public int getPressedPosition() {
        return this.pressedPosition;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setOnItemClickListener(final OnItemClickListener videoItemClickListener) {
        this.listener = videoItemClickListener;
    }

    public void setPressedPosition(final int pressedPosition) {
        this.pressedPosition = pressedPosition;
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void replaceItems(final ArrayList<DlnaItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // notifyDataSetChanged rebinds every row; the stored selection index is kept, so it now
        // marks whatever item sits at that index.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, @SuppressLint({"RecyclerView"}) final int position) {
        final VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
        final DlnaItem item = this.items.get(position);
        final String replace = item.getDidlObject().getProperties().get(0).getValue().toString().replace("http://" + DlnaManager.getInstance(XbhApplication.getAppContext()).getServerAddress(), "");
        com.bumptech.glide.Glide.with(this.context).load(new File(replace)).placeholder(R.drawable.app_video_default).error(R.drawable.app_video_play_fail_cn).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).thumbnail(0.1f).centerCrop().into(videoViewHolder.thumbnail);
        // The container and the play icon each get their own listener object with the same toggle,
        // so a tap on either one selects or clears this row.
        videoViewHolder.container.setOnClickListener(new ImageToggleListener(this, position));
        // The title view shows the first resource's duration text, not the item's name.
        videoViewHolder.title.setText(item.getDidlObject().getResources().get(0).getDuration());
        // Both branches set the background and the icon state, so a recycled row never keeps
        // another item's highlight.
        if (this.selectedPosition == videoViewHolder.getBindingAdapterPosition()) {
            videoViewHolder.container.setBackgroundResource(R.color.border_card);
            videoViewHolder.playIcon.setSelected(true);
        } else {
            videoViewHolder.container.setBackgroundColor(Color.TRANSPARENT);
            videoViewHolder.playIcon.setSelected(false);
        }
        videoViewHolder.playIcon.setOnClickListener(new CheckToggleListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new VideoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_media_splitter, viewGroup, false));
    }
    /**
     * This has the same method shape as SingleSelectListener but is a separate type, so a listener
     * written for one adapter does not fit the other.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position, ArrayList<DlnaItem> items);
    }

    /**
     * The four views are looked up once when the holder is created, and then reused on every bind.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private ImageView playIcon;
        private TextView title;
        private ImageView thumbnail;

        public VideoViewHolder(final View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.thumbnail = itemView.findViewById(R.id.thumb);
            this.container = itemView.findViewById(R.id.container);
            this.playIcon = itemView.findViewById(R.id.play_icon);
        }
    }
}
