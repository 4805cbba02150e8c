/*
 * Stand-in for discrete-scrollview's DiscreteScrollView (the library is not served; see README):
 * a RecyclerView that snaps one item to its centre and tells its listeners which item is centred
 * once the scroll settles.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final List<OnItemChangedListener<ViewHolder>> listeners = new ArrayList<>();
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final LinearLayoutManager layoutManager;
    private int offscreenItems;
    private int currentPosition = NO_POSITION;
    private int pendingPosition = NO_POSITION;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
                // Lays out offscreenItems more items on each side than are visible.
                int item = getChildCount() > 0 ? (getOrientation() == HORIZONTAL
                        ? getChildAt(0).getWidth() : getChildAt(0).getHeight()) : 0;
                extraLayoutSpace[0] = extraLayoutSpace[1] = offscreenItems * item;
            }
        };
        setLayoutManager(layoutManager);
        // The first and last items get room before and after them so that they can be centred too.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != 0 && position != state.getItemCount() - 1) return;
                view.measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.AT_MOST));
                boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
                int edge = Math.max(0, horizontal ? (parent.getWidth() - view.getMeasuredWidth()) / 2
                        : (parent.getHeight() - view.getMeasuredHeight()) / 2);
                if (position == 0) {
                    if (horizontal) outRect.left = edge; else outRect.top = edge;
                }
                if (position == state.getItemCount() - 1) {
                    if (horizontal) outRect.right = edge; else outRect.bottom = edge;
                }
            }
        });
        snapHelper.attachToRecyclerView(this);
    }

    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(orientation == DSVOrientation.HORIZONTAL ? HORIZONTAL : VERTICAL);
    }

    public void setOffscreenItems(int items) {
        offscreenItems = items;
        requestLayout();
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        listeners.add(listener);
    }

    /** Jumps to the item and centres it, once the items are laid out. */
    @Override
    public void scrollToPosition(int position) {
        if (getChildCount() == 0) {
            pendingPosition = position;
            super.scrollToPosition(position);
            return;
        }
        View child = getChildAt(0);
        int offset = layoutManager.getOrientation() == HORIZONTAL
                ? (getWidth() - child.getWidth()) / 2 : (getHeight() - child.getHeight()) / 2;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /** Scrolls until the item is centred. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                        int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 50f / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition != NO_POSITION && getChildCount() > 0) {
            int position = pendingPosition;
            pendingPosition = NO_POSITION;
            scrollToPosition(position);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Also called after each layout with (0, 0).
        if (getScrollState() == SCROLL_STATE_IDLE) notifyIfCentredItemChanged();
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_IDLE) notifyIfCentredItemChanged();
    }

    private void notifyIfCentredItemChanged() {
        View centred = snapHelper.findSnapView(layoutManager);
        int position = centred == null ? NO_POSITION : getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener<ViewHolder> listener : listeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }
}
