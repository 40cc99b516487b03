/*
 * A grid adapter that shows each DLNA item as a media card. Glide loads the first resource value
 * into the thumbnail view, and the item's own selected flag drives both the play-mode icon's
 * selected state and a border background on the container. The click and long-click listeners set
 * on the adapter go onto every card's media_object view, so handlers can tell cards apart only by
 * the view they receive.
 */
package app.media.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talrarex.client.R;

import app.dlna.core.model.DlnaItem;

public class MediaCardAdapter extends BaseQuickAdapter {
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public MediaCardAdapter() {
        super(R.layout.item_media_card);
    }

    public void setLongClickListener(final View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    protected void convert(final BaseViewHolder baseViewHolder, final Object o) {
        final DlnaItem item = (DlnaItem) o;
        com.bumptech.glide.Glide.with(baseViewHolder.findView(R.id.media_play_mode).getContext()).load(item.getDidlObject().getFirstResource().getValue()).placeholder(R.drawable.app_video_default).error(R.drawable.app_video_play_fail_cn).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).thumbnail(0.1f).centerCrop().into(baseViewHolder.findView(R.id.video_thumb));
        final ImageView view = baseViewHolder.findView(R.id.media_play_mode);
        // Listeners set after a card is bound reach that card only on its next bind; a null
        // listener means no handler runs.
        baseViewHolder.findView(R.id.media_object).setOnClickListener(clickListener);
        baseViewHolder.findView(R.id.media_object).setOnLongClickListener(longClickListener);
        final RelativeLayout layout = baseViewHolder.findView(R.id.container);
        view.setSelected(item.isSelected());
        // Both branches set the background, so a recycled card never keeps the border of the item
        // it showed before.
        if (item.isSelected()) {
            layout.setBackgroundResource(R.color.border_card);
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setClickListener(final View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
