/*
 * Shows a list of strings as single text rows and reports taps on the text to one listener. The
 * listener gets the tapped position together with the whole list, so the receiver picks out the
 * item. Each bind attaches a new StringItemClickListener carrying that row's position.
 */
package com.talrarex.client.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrarex.client.R;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter {
    OnStringItemClickListener listener;
    /**
     * The constructor's list, held by reference rather than copied.
     */
    List<String> items;

    public interface OnStringItemClickListener {
        void onItemClick(View view, int position, List<String> items);
    }

    public StringListAdapter(Context context, List<String> list) {
        this.items = list;
    }

    public void setOnItemClickListener(OnStringItemClickListener onStringItemClickListener) {
        this.listener = onStringItemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        StringViewHolder stringViewHolder = (StringViewHolder) holder;
        stringViewHolder.textView.setText(this.items.get(position));
        // The listener is set on the text view, not the whole row, so only taps on the text
        // register.
        stringViewHolder.textView.setOnClickListener(new StringItemClickListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new StringViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_string_list, viewGroup, false));
    }

    static class StringViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public StringViewHolder(View view) {
            super(view);
            this.textView = view.findViewById(R.id.textViewName);
            view.findViewById(R.id.selectedView);
        }
    }
}
