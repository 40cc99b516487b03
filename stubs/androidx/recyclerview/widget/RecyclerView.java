// Stand-in for AndroidX RecyclerView: a scrolling list that creates and binds one item view per adapter position
// (no recycling), lays them out in a linear list or a grid of equal columns (per its LayoutManager), applies the item
// decorations, scrolls by drag/fling/scrollToPosition and routes touches to its OnItemTouchListeners first.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layout;
    private ItemAnimator itemAnimator = new DefaultItemAnimator();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<Rect> offsets = new ArrayList<>();
    private final State state = new State();
    private int[] itemStart = new int[0];
    private int contentLength, cellSize, pendingPosition = NO_POSITION;
    private boolean binding, rebuildPending;

    private final OverScroller scroller;
    private final int touchSlop, minFling, maxFling;
    private VelocityTracker velocity;
    private OnItemTouchListener activeListener;
    private float down, last;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.views.remove(this);
        this.adapter = adapter;
        if (adapter != null) adapter.views.add(this);
        scrollTo(0, 0);
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        requestLayout();
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    /**
     * The animator is only stored for getItemAnimator, and item changes are never animated.
     * AndroidX animates adds, removes and changes with it.
     */
    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * Ignored here; AndroidX uses the flag to skip a full relayout on item-range updates.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
        if (position >= 0 && position < itemStart.length) {
            scrollToMain(itemStart[position] - (vertical() ? getPaddingTop() : getPaddingLeft()));
        }
    }

    public View findChildViewUnder(float x, float y) {
        float cx = x + getScrollX(), cy = y + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (cx >= child.getLeft() && cx < child.getRight() && cy >= child.getTop() && cy < child.getBottom()) return child;
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) return holder.position;
        }
        return NO_POSITION;
    }

    /** Creates and binds a holder for every adapter position. */
    void rebuild() {
        // A notify that arrives while binding, such as one from onBindViewHolder, reruns the loop
        // below instead of failing. AndroidX throws IllegalStateException for a notify during
        // layout.
        if (binding) {
            rebuildPending = true;
            return;
        }
        binding = true;
        try {
            do {
                rebuildPending = false;
                removeAllViews();
                holders.clear();
                int count = adapter == null ? 0 : adapter.getItemCount();
                // Every position gets its own new holder and view, and all of them are laid out at
                // once with no recycling. AndroidX creates only enough views to fill the screen
                // and reuses them.
                for (int p = 0; p < count; p++) {
                    ViewHolder holder = create(p);
                    holders.add(holder);
                    addView(holder.itemView);
                    bind(holder, p);
                }
            } while (rebuildPending);
        } finally {
            binding = false;
        }
        requestLayout();
        invalidate();
    }

    /** Rebinds one position (a new holder when its view type changed). */
    void rebind(int p) {
        if (binding || p < 0 || p >= holders.size() || adapter == null || p >= adapter.getItemCount()) {
            rebuild();
            return;
        }
        ViewHolder holder = holders.get(p);
        if (holder.viewType != adapter.getItemViewType(p)) {
            removeView(holder.itemView);
            holder = create(p);
            holders.set(p, holder);
            addView(holder.itemView, p);
        }
        binding = true;
        try {
            bind(holder, p);
        } finally {
            binding = false;
        }
        if (rebuildPending) rebuild();
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private ViewHolder create(int p) {
        int type = adapter.getItemViewType(p);
        ViewHolder holder = adapter.onCreateViewHolder(this, type);
        holder.viewType = type;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int p) {
        holder.position = p;
        adapter.onBindViewHolder(holder, p);
    }

    /**
     * With no LayoutManager, items are still shown as a vertical list; AndroidX skips layout and
     * shows nothing until one is set.
     */
    private boolean vertical() {
        return layout == null || layout.orientation == VERTICAL;
    }

    private int spans() {
        return layout == null ? 1 : layout.spans;
    }

    private int viewport() {
        return vertical() ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int spans = spans();
        int crossSpec = vertical ? widthSpec : heightSpec;
        int cross = MeasureSpec.getSize(crossSpec) - (vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
        int crossMode = MeasureSpec.getMode(crossSpec);
        int cell = crossMode == MeasureSpec.UNSPECIFIED ? 0 : Math.max(0, cross / spans);
        // one line wraps its items when the cross size is only a limit; grid columns share the cross size
        boolean wrap = crossMode == MeasureSpec.AT_MOST && spans == 1;
        int cellSpec = cell == 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(cell, wrap ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int n = getChildCount(), main = 0, line = 0, maxCross = 0;
        offsets.clear();
        itemStart = new int[n];
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            Rect off = new Rect();
            for (ItemDecoration d : decorations) {
                Rect r = new Rect();
                d.getItemOffsets(r, child, this, state);
                off.left += r.left; off.top += r.top; off.right += r.right; off.bottom += r.bottom;
            }
            offsets.add(off);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int hUsed = off.left + off.right + lp.leftMargin + lp.rightMargin;
            int vUsed = off.top + off.bottom + lp.topMargin + lp.bottomMargin;
            if (vertical) {
                child.measure(getChildMeasureSpec(cellSpec, hUsed, lp.width), getChildMeasureSpec(free, vUsed, lp.height));
            } else {
                child.measure(getChildMeasureSpec(free, hUsed, lp.width), getChildMeasureSpec(cellSpec, vUsed, lp.height));
            }
            int w = child.getMeasuredWidth() + hUsed, h = child.getMeasuredHeight() + vUsed;
            itemStart[i] = main + (vertical ? getPaddingTop() : getPaddingLeft());
            line = Math.max(line, vertical ? h : w);
            maxCross = Math.max(maxCross, vertical ? w : h);
            // With spans 3 and 5 items, the rows are {0,1,2} and {3,4}, each as tall as its
            // tallest item. Every item takes one column, whereas AndroidX's grid can give an item
            // several columns through a span-size lookup.
            if (i % spans == spans - 1 || i == n - 1) {
                main += line;
                line = 0;
            }
        }
        contentLength = main;
        cellSize = cell == 0 || wrap ? maxCross : cell;
        int crossContent = cellSize * Math.min(spans, Math.max(n, 1));
        if (vertical) {
            setMeasuredDimension(resolveSize(crossContent + getPaddingLeft() + getPaddingRight(), widthSpec),
                    resolveSize(main + getPaddingTop() + getPaddingBottom(), heightSpec));
        } else {
            setMeasuredDimension(resolveSize(main + getPaddingLeft() + getPaddingRight(), widthSpec),
                    resolveSize(crossContent + getPaddingTop() + getPaddingBottom(), heightSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = vertical();
        int spans = spans();
        for (int i = 0; i < getChildCount() && i < offsets.size(); i++) {
            View child = getChildAt(i);
            Rect off = offsets.get(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int cellStart = (vertical ? getPaddingLeft() : getPaddingTop()) + (i % spans) * cellSize;
            int left = (vertical ? cellStart : itemStart[i]) + off.left + lp.leftMargin;
            int top = (vertical ? itemStart[i] : cellStart) + off.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (pendingPosition >= 0 && pendingPosition < itemStart.length) {
            scrollToMain(itemStart[pendingPosition] - (vertical ? getPaddingTop() : getPaddingLeft()));
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
        pendingPosition = NO_POSITION;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Decorations only draw beneath the children; AndroidX also calls onDrawOver after the
        // children are drawn.
        for (ItemDecoration d : decorations) d.onDraw(canvas, this, state);
    }

    private void scrollToMain(int pos) {
        if (vertical()) scrollTo(0, pos);
        else scrollTo(pos, 0);
    }

    /** Scrolls only along the layout axis, clamped to the content. */
    @Override
    public void scrollTo(int x, int y) {
        // AndroidX's RecyclerView ignores scrollTo and keeps getScrollX/Y at 0, moving its
        // children instead. Here the whole view scrolls, so children keep their laid-out positions
        // and getScrollY holds the offset.
        int max = Math.max(0, contentLength - viewport());
        if (vertical()) super.scrollTo(0, Math.max(0, Math.min(y, max)));
        else super.scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? contentLength : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return vertical() ? viewport() : super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : contentLength;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return vertical() ? super.computeHorizontalScrollExtent() : viewport();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * Reads pointer 0 only; AndroidX follows the active pointer across ACTION_POINTER_DOWN and
     * ACTION_POINTER_UP.
     */
    private float mainOf(MotionEvent e) {
        return vertical() ? e.getY() : e.getX();
    }

    private void track(MotionEvent e) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) activeListener = null;
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                activeListener = listener;
                return true;
            }
        }
        track(e);
        if (action == MotionEvent.ACTION_DOWN) {
            down = last = mainOf(e);
            dragging = false;
            scroller.forceFinished(true);
        } else if (action == MotionEvent.ACTION_MOVE && !dragging) {
            float d = mainOf(e) - down;
            boolean canScroll = vertical() ? canScrollVertically(d > 0 ? -1 : 1) : canScrollHorizontally(d > 0 ? -1 : 1);
            if (Math.abs(d) > touchSlop && canScroll) {
                dragging = true;
                last = mainOf(e);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (activeListener != null) {
            activeListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) activeListener = null;
            return true;
        }
        track(e);
        float pos = mainOf(e);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                down = last = pos;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(pos - down) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Scrolls only this view; AndroidX first offers the delta to nested-scrolling
                    // parents.
                    int delta = (int) (last - pos);
                    if (vertical()) scrollBy(0, delta);
                    else scrollBy(delta, 0);
                    last = pos;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000, maxFling);
                    float v = -(vertical() ? velocity.getYVelocity() : velocity.getXVelocity());
                    if (Math.abs(v) > minFling) {
                        int max = Math.max(0, contentLength - viewport());
                        if (vertical()) scroller.fling(0, getScrollY(), 0, (int) v, 0, 0, 0, max);
                        else scroller.fling(getScrollX(), 0, (int) v, 0, 0, max, 0, 0);
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (velocity != null) {
                    velocity.recycle();
                    velocity = null;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener listener : touchListeners) listener.onRequestDisallowInterceptTouchEvent(disallow);
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            // Rebuilds synchronously, with new holders for every position; AndroidX rebinds on its
            // next layout pass.
            for (RecyclerView view : views) view.rebuild();
        }

        public final void notifyItemChanged(int position) {
            // Rebinds at once, inside the call; AndroidX defers the bind to its next layout pass.
            for (RecyclerView view : views) view.rebind(position);
        }

        public final void notifyItemRemoved(int position) {
            // A removal rebuilds every item with no removal animation; AndroidX removes just that
            // item.
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    /** Orientation and column count; RecyclerView lays the items out from them. */
    public abstract static class LayoutManager {
        int orientation = VERTICAL;
        int spans = 1;

        /** Moves attached children; the app calls these before attaching, when there is nothing to move. */
        public void offsetChildrenHorizontal(int dx) {
        }

        public void offsetChildrenVertical(int dy) {
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    /**
     * Carries nothing here; AndroidX's State reports values such as getItemCount to decorations.
     */
    public static class State {
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
