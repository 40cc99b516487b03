/*
 * A grid adapter that shows each DLNA item as an image card. Glide loads the item's first resource
 * value with a placeholder, an error image, full disk caching and a tenth-size thumbnail pass. A
 * card is marked selected when its item position equals the stored position, which starts at -1,
 * so no card is selected at first.
 */
package app.media.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.talrarex.client.R;

import app.dlna.core.model.DlnaItem;

public class ImageCardAdapter extends BaseQuickAdapter {
    private int selectedPosition;

    public ImageCardAdapter() {
        super(R.layout.item_image_card);
        this.selectedPosition = -1;
    }

    @Override
    protected void convert(final BaseViewHolder baseViewHolder, final Object o) {
        final DlnaItem item = (DlnaItem) o;
        final ImageView imageView = baseViewHolder.findView(R.id.image_card);
        // thumbnail(0.1f) shows a version at a tenth of the size while the full image loads.
        com.bumptech.glide.Glide.with(imageView.getContext()).load(item.getDidlObject().getFirstResource().getValue()).placeholder(R.drawable.app_video_default).error(R.drawable.app_video_play_fail_cn).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).thumbnail(0.1f).centerCrop().into(imageView);
        // The selection is checked against getItemPosition(item); setSelectedPosition by itself
        // does not rebind the cards.
        imageView.setSelected(this.selectedPosition == this.getItemPosition(item));
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
