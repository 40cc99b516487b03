// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.chad.library.adapter.base.BaseQuickAdapter) over
// the RecyclerView stand-in: holds the data list, inflates the item layout into a BaseViewHolder and calls convert
// (R8's name for it: i) per item, shows the empty layout while the list is empty, and reports item taps to the
// item click listener. One-letter members are the obfuscated names the app calls.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BaseQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    private static final int EMPTY_VIEW = 0x10000555;

    private final int layoutResId;
    private List<T> data = new ArrayList<>();
    private int emptyLayoutResId;
    private OnItemClickListener onItemClickListener;

    public BaseQuickAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /** Binds one item; by default the obfuscated form i. */
    protected void convert(VH holder, T item) {
        i(holder, item);
    }

    /** convert, under R8's name. */
    protected void i(VH holder, T item) {
    }

    private boolean showsEmptyView() {
        return data.isEmpty() && emptyLayoutResId != 0;
    }

    @Override
    public int getItemCount() {
        return showsEmptyView() ? 1 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showsEmptyView() ? EMPTY_VIEW : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == EMPTY_VIEW ? emptyLayoutResId : layoutResId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return (VH) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (holder.getItemViewType() == EMPTY_VIEW) return;
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) onItemClickListener.onItemClick(this, v, p);
            });
        }
        convert(holder, data.get(position));
    }

    /** addChildClickViewIds: no child-click listener is used, so nothing to wire. */
    public void h(int... viewIds) {
    }

    /** getData */
    public List<T> k() {
        return data;
    }

    /** getItemPosition */
    public int l(T item) {
        return item == null ? -1 : data.indexOf(item);
    }

    /** removeAt */
    public void s(int position) {
        if (position < 0 || position >= data.size()) return;
        data.remove(position);
        if (showsEmptyView()) notifyDataSetChanged();
        else notifyItemRemoved(position);
    }

    /** setAnimationEnable: items appear without animation here. */
    public void t(boolean enable) {
    }

    /** setEmptyView(layoutResId) */
    public void u(int layoutResId) {
        emptyLayoutResId = layoutResId;
        notifyDataSetChanged();
    }

    /** setList: the adapter keeps its own copy. */
    public void v(Collection<? extends T> list) {
        data = list == null ? new ArrayList<>() : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /** setNewInstance: the adapter keeps the caller's list itself. */
    public void w(List<T> list) {
        data = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    /** setOnItemClickListener */
    public void y(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
