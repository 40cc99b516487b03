/*
 * A RecyclerView adapter for a single-choice list of DLNA items, where each row shows the item's
 * toString text and a check image. Each bind gives the row a new AdapterClickListener, which
 * stores the row's position here and forwards the click to the SingleSelectListener. The check
 * appears only on the row whose binding position equals the stored one, and -1 means none.
 */
package app.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;

import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

public class SingleSelectAdapter extends RecyclerView.Adapter {
    private int selectedPosition;
    SingleSelectListener listener;
    /**
     * This is the caller's own list, kept by reference, so replaceItems also changes it in the
     * caller's hands.
     */
    ArrayList<DlnaItem> items;

    public SingleSelectAdapter(final Context context, final ArrayList<DlnaItem> items) {
        this.selectedPosition = -1;
        this.items = items;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setOnItemClickListener(final SingleSelectListener listener) {
        this.listener = listener;
    }

    /**
     * This only stores the value; rows show the change when they are next bound.
     */
    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void replaceItems(final ArrayList<DlnaItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // notifyDataSetChanged rebinds every row, which also redraws the check images. The stored
        // selection is kept, so it now points at whatever item sits at that index.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, @SuppressLint({"RecyclerView"}) final int position) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        final DlnaItem item = this.items.get(position);
        // The listener is rebuilt on every bind because it captures the position at bind time.
        holder.itemView.setOnClickListener(new AdapterClickListener(this, position));
        // The check image shows only on the selected row.
        holder.checkImage.setVisibility((this.selectedPosition == holder.getBindingAdapterPosition()) ? View.VISIBLE : View.GONE);
        holder.title.setText(item.toString());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_splitter, parent, false));
    }

    public interface SingleSelectListener {
        void onItemClick(final View view, final int position, final ArrayList<DlnaItem> itemArrayList);
    }

    /**
     * ThumbnailAdapter builds its rows with this holder too, so both row layouts need views with
     * the text_name, image_selected and layout_item ids.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView checkImage;
        TextView title;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.text_name);
            this.checkImage = itemView.findViewById(R.id.image_selected);
            this.container = itemView.findViewById(R.id.layout_item);
        }
    }
}
