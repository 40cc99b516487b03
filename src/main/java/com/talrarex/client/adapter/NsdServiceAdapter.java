/*
 * Binds discovered network services into rows of a quick-adapter list. Each row shows the first
 * line of the service name and routes taps to one listener through NsdServiceClickListener.
 */
package com.talrarex.client.adapter;

import android.net.nsd.NsdServiceInfo;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talrarex.client.R;

public class NsdServiceAdapter extends BaseQuickAdapter implements com.chad.library.adapter.base.module.LoadMoreModule {
    OnServiceClickListener listener;

    public interface OnServiceClickListener {
        void onServiceClick(View view, NsdServiceInfo nsdServiceInfo);
    }

    public NsdServiceAdapter() {
        super(R.layout.layout_item_service);
    }

    public void setOnServiceClickListener(OnServiceClickListener onServiceClickListener) {
        this.listener = onServiceClickListener;
    }

    @Override // com.chad.library.adapter.base.BaseQuickAdapter
    protected void convert(BaseViewHolder baseViewHolder, Object item) {
        // Items are cast to NsdServiceInfo, so the data list must hold only that type.
        NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) item;
        String[] split = nsdServiceInfo.getServiceName().split("\n");
        // String.split drops trailing empty parts, so a name made only of newlines gives an empty
        // array and shows "unknown". A name such as TV followed by a newline and more text shows
        // just TV.
        if (split.length > 0) {
            baseViewHolder.setText(R.id.tvName, split[0]);
        } else {
            baseViewHolder.setText(R.id.tvName, "unknown");
        }
        baseViewHolder.findView(R.id.linearLayout).setOnClickListener(new NsdServiceClickListener(this, nsdServiceInfo));
    }
}
