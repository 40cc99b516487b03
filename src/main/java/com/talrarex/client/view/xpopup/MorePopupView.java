/*
 * Shows a popup anchored to another view that lists the given strings vertically and reports a
 * tapped row's position and text to a listener. The constructor only stores the titles. onCreate
 * finds the RecyclerView from the layout, then initData wires up the layout manager, a divider and
 * the adapter. The listener field is read at tap time, so it can be set before or after the popup
 * is shown.
 */
package com.talrarex.client.view.xpopup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.core.AttachPopupView;
import com.talrarex.client.R;
import com.talrarex.client.adapter.DividerItemDecoration;
import com.talrarex.client.adapter.StringListAdapter;

import java.util.List;

/**
 * Description: 更多菜单弹窗
 *
 */
@SuppressLint("ViewConstructor")
public class MorePopupView extends AttachPopupView {

    private RecyclerView rvMore;
    private LinearLayoutManager mLinearLayoutManager;
    private OnSelectListener onSelectListener;
    private Context context;

    StringListAdapter moreViewAdapter = null;
    List<String> moreTitles = null;

    public MorePopupView(@NonNull Context context, List<String> moreTitles) {
        super(context);

        this.context = context;
        this.moreTitles = moreTitles;
    }

    /**
     * Must run after onCreate has assigned rvMore, because every call below configures that view.
     */
    private void initData() {
        mLinearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        moreViewAdapter = new StringListAdapter(getContext(),moreTitles);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(2, getResources().getColor(R.color.popup_divid_line_color));

        rvMore.setLayoutManager(mLinearLayoutManager);
        rvMore.addItemDecoration(dividerItemDecoration);
        rvMore.setAdapter(moreViewAdapter);

        moreViewAdapter.setOnItemClickListener(new StringListAdapter.OnStringItemClickListener() {
            @Override
            public void onItemClick(View view, int position, List<String> dataset) {
                // The listener is optional, so with none set a tap does nothing. The text is taken
                // from the adapter's dataset at the tapped position, so position and text always
                // match.
                if (onSelectListener != null)
                    onSelectListener.onSelect(position, dataset.get(position));
            }
        });
    }

    /**
     * This and the height and animator overrides return the base class values unchanged, so size
     * limits and animation are the XPopup defaults.
     */
    @Override
    protected int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    protected int getMaxHeight() {
        return super.getMaxHeight();
    }

    @Override
    protected int getImplLayoutId() {
        // The layout must contain a view with id rv_more, which onCreate looks up.
        return R.layout.more_popup_view;
    }

    @Override
    protected PopupAnimator getPopupAnimator() {
        return super.getPopupAnimator();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The lookup has to come before initData, which dereferences rvMore.
        rvMore = findViewById(R.id.rv_more);
        initData();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * position is the adapter index of the tapped row; text is the string at that index.
     */
    public interface OnSelectListener {
        void onSelect(int position, String text);
    }

}
