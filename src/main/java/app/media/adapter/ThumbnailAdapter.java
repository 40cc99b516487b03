/*
 * A RecyclerView adapter for a single-choice list of DLNA items in thumbnail splitter rows,
 * reusing SingleSelectAdapter's holder and listener type. Each bind attaches a
 * ThumbnailClickListener, which stores the row's position and reports the click. The selected row
 * shows through its container's selected state, and -1 means none. Changing the selection redraws
 * nothing until the rows are rebound.
 */
package app.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;

import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    private int selectedPosition;
    SingleSelectAdapter.SingleSelectListener listener;
    /**
     * The caller's list, kept by reference; its size is the row count.
     */
    ArrayList<DlnaItem> items;

    public ThumbnailAdapter(final Context context, final ArrayList<DlnaItem> items) {
        this.selectedPosition = -1;
        this.items = items;
    }

    public void setOnItemClickListener(final SingleSelectAdapter.SingleSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, @SuppressLint({"RecyclerView"}) final int position) {
        final SingleSelectAdapter.ItemViewHolder holder = (SingleSelectAdapter.ItemViewHolder) viewHolder;
        final DlnaItem item = this.items.get(position);
        holder.itemView.setOnClickListener(new ThumbnailClickListener(this, position));
        // Every bind sets the state either way, so a recycled row drops a stale highlight.
        holder.container.setSelected(this.selectedPosition == holder.getBindingAdapterPosition());
        holder.title.setText(item.toString());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new SingleSelectAdapter.ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_splitter, parent, false));
    }
}
